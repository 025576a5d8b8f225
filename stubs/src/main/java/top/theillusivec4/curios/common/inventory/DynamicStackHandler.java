// Stand-in for top.theillusivec4.curios.common.inventory.DynamicStackHandler: a resizable row of stacks
// (Forge ItemStackHandler rules) that posts CurioChangeEvent when an equipped stack changes.
package top.theillusivec4.curios.common.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.mixin.CuriosImplMixinHooks;

public class DynamicStackHandler implements IDynamicStackHandler {
    private final LivingEntity wearer;
    private final String identifier;
    private final boolean cosmetic;
    private NonNullList<ItemStack> stacks;
    private NonNullList<ItemStack> previous;

    public DynamicStackHandler(LivingEntity wearer, String identifier, int size, boolean cosmetic) {
        this.wearer = wearer;
        this.identifier = identifier;
        this.cosmetic = cosmetic;
        this.stacks = NonNullList.m_122780_(size, ItemStack.f_41583_); // withSize, EMPTY
        this.previous = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public int getSlots() { return stacks.size(); }

    public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        onContentsChanged(slot);
    }

    public int getSlotLimit(int slot) { return 64; }

    public boolean isItemValid(int slot, ItemStack stack) {
        return CuriosImplMixinHooks.isStackValid(new SlotContext(identifier, wearer, slot, cosmetic, true), stack);
    }

    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_; // isEmpty
        if (!isItemValid(slot, stack)) return stack;
        ItemStack existing = stacks.get(slot);
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_()); // getMaxStackSize
        if (!existing.m_41619_()) {
            if (!ItemStack.m_150942_(stack, existing)) return stack; // isSameItemSameTags
            limit -= existing.m_41613_(); // getCount
        }
        if (limit <= 0) return stack;
        boolean reachedLimit = stack.m_41613_() > limit;
        if (!simulate) {
            if (existing.m_41619_()) {
                stacks.set(slot, reachedLimit ? withCount(stack, limit) : stack);
            } else {
                existing.m_41769_(reachedLimit ? limit : stack.m_41613_()); // grow
            }
            onContentsChanged(slot);
        }
        return reachedLimit ? withCount(stack, stack.m_41613_() - limit) : ItemStack.f_41583_;
    }

    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) return ItemStack.f_41583_;
        ItemStack existing = stacks.get(slot);
        if (existing.m_41619_()) return ItemStack.f_41583_;
        int toExtract = Math.min(amount, existing.m_41741_());
        if (existing.m_41613_() <= toExtract) {
            if (!simulate) {
                stacks.set(slot, ItemStack.f_41583_);
                onContentsChanged(slot);
                return existing;
            }
            return existing.m_41777_(); // copy
        }
        if (!simulate) {
            stacks.set(slot, withCount(existing, existing.m_41613_() - toExtract));
            onContentsChanged(slot);
        }
        return withCount(existing, toExtract);
    }

    private static ItemStack withCount(ItemStack stack, int count) {
        if (count <= 0) return ItemStack.f_41583_;
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(count); // setCount
        return copy;
    }

    /** Host: sets the number of slots, keeping the stacks that still fit. */
    public void resize(int size) {
        NonNullList<ItemStack> grown = NonNullList.m_122780_(size, ItemStack.f_41583_);
        NonNullList<ItemStack> grownPrevious = NonNullList.m_122780_(size, ItemStack.f_41583_);
        for (int i = 0; i < Math.min(size, stacks.size()); i++) {
            grown.set(i, stacks.get(i));
            grownPrevious.set(i, previous.get(i));
        }
        stacks = grown;
        previous = grownPrevious;
    }

    /** Posts CurioChangeEvent when the stack differs from the one last seen (as Curios does each tick). */
    private void onContentsChanged(int slot) {
        ItemStack before = previous.get(slot);
        ItemStack now = stacks.get(slot);
        if (ItemStack.m_41728_(before, now)) return; // matches
        previous.set(slot, now.m_41777_());
        // The event is posted at once from inside setStackInSlot, insertItem or extractItem, so
        // listeners run before that call returns. Curios instead compares the slots on the
        // wearer's tick. A stack changed in place, say shrunk through getStackInSlot, therefore
        // fires the event in Curios but never here.
        if (!cosmetic && wearer != null) {
            MinecraftForge.EVENT_BUS.post(new CurioChangeEvent(wearer, identifier, slot, before, now));
        }
    }
}
