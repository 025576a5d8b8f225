// Stand-in for top.theillusivec4.curios.common.inventory.CurioStacksHandler: the equipped and cosmetic stacks of one slot type.
package top.theillusivec4.curios.common.inventory;

import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final String identifier;
    private final DynamicStackHandler stacks;
    private final DynamicStackHandler cosmeticStacks;
    private boolean visible = true;

    /**
     * The slot count is set only here and by resize, whereas in Curios it is the base size plus
     * slot modifiers.
     */
    public CurioStacksHandler(LivingEntity wearer, String identifier, int size) {
        this.identifier = identifier;
        this.stacks = new DynamicStackHandler(wearer, identifier, size, false);
        this.cosmeticStacks = new DynamicStackHandler(wearer, identifier, size, true);
    }

    public String getIdentifier() { return identifier; }

    public IDynamicStackHandler getStacks() { return stacks; }

    public int getSlots() { return stacks.getSlots(); }

    /** Host: sets the slot count of both rows. */
    public void resize(int size) {
        stacks.resize(size);
        cosmeticStacks.resize(size);
    }
}
