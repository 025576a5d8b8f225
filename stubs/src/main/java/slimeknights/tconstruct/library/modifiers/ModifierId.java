// Stand-in for slimeknights.tconstruct.library.modifiers.ModifierId: a modifier's id.
package slimeknights.tconstruct.library.modifiers;

import net.minecraft.resources.ResourceLocation;

public record ModifierId(ResourceLocation location) {
    public ModifierId {
        java.util.Objects.requireNonNull(location);
    }

    @Override
    public String toString() { return location.toString(); }
}
