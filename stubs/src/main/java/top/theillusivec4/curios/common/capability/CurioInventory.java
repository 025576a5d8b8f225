// Stand-in for the Curios inventory capability: one entity's slot types and their stacks.
package top.theillusivec4.curios.common.capability;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;

public class CurioInventory implements ICuriosItemHandler {
    private final LivingEntity wearer;
    private final Map<String, CurioStacksHandler> curios = new LinkedHashMap<>();

    public CurioInventory(LivingEntity wearer, Map<String, ISlotType> slotTypes) {
        this.wearer = wearer;
        sync(slotTypes);
    }

    /** Host: adds the slot types of the catalog it lacks, resizes changed ones and drops removed ones. */
    public void sync(Map<String, ISlotType> slotTypes) {
        curios.keySet().retainAll(slotTypes.keySet());
        for (ISlotType type : slotTypes.values()) {
            CurioStacksHandler handler = curios.get(type.getIdentifier());
            if (handler == null) {
                curios.put(type.getIdentifier(), new CurioStacksHandler(wearer, type.getIdentifier(), type.getSize()));
            } else if (handler.getSlots() != type.getSize()) {
                handler.resize(type.getSize());
            }
        }
    }

    public Map<String, ICurioStacksHandler> getCurios() {
        return Collections.unmodifiableMap(curios);
    }

    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(curios.get(identifier));
    }

    /**
     * An unknown identifier or an out-of-range index is silently ignored here, whereas in Curios
     * the stack handler throws on a bad index.
     */
    public void setEquippedCurio(String identifier, int index, ItemStack stack) {
        CurioStacksHandler handler = curios.get(identifier);
        if (handler != null && index >= 0 && index < handler.getSlots()) {
            handler.getStacks().setStackInSlot(index, stack);
        }
    }
}
