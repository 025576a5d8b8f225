// Stand-in for slimeknights.tconstruct.library.modifiers.ModifierManager: the loaded modifiers by id.
package slimeknights.tconstruct.library.modifiers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public final class ModifierManager {
    public static final ModifierManager INSTANCE = new ModifierManager();
    private final Map<ModifierId, Modifier> modifiers = new ConcurrentHashMap<>();

    private ModifierManager() {
    }

    public Stream<ResourceLocation> getAllLocations() {
        return List.copyOf(modifiers.keySet()).stream().map(ModifierId::location);
    }

    public Modifier get(ModifierId id) { return modifiers.get(id); }

    /** Host: adds a modifier, or removes the one with that id when modifier is null. */
    public void set(ModifierId id, Modifier modifier) {
        if (modifier == null) modifiers.remove(id); else modifiers.put(id, modifier);
    }
}
