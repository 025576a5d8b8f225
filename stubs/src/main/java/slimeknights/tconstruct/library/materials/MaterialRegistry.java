// Stand-in for Tinkers' material registry (slimeknights.tconstruct.library.materials.MaterialRegistry): the
// material stat type ids (one per tool part kind) that the loaded packs register.
package slimeknights.tconstruct.library.materials;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public final class MaterialRegistry {
    private static final MaterialRegistry INSTANCE = new MaterialRegistry();
    private final Set<ResourceLocation> statTypeIds = Collections.synchronizedSet(new LinkedHashSet<>());

    private MaterialRegistry() {
    }

    public static MaterialRegistry getInstance() { return INSTANCE; }

    public Collection<ResourceLocation> getAllStatTypeIds() {
        synchronized (statTypeIds) {
            return Set.copyOf(statTypeIds);
        }
    }

    /** Host: registers (true) or drops (false) a stat type id. */
    public void setStatType(ResourceLocation id, boolean present) {
        if (present) statTypeIds.add(id); else statTypeIds.remove(id);
    }
}
