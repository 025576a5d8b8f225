// Stand-in for top.theillusivec4.curios.api.type.capability.ICuriosItemHandler: an entity's curio inventory.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    /** Slot type id to its stacks, in catalog order. */
    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    void setEquippedCurio(String identifier, int index, ItemStack stack);
}
