// Stand-in for net.minecraft.world.entity.player.Inventory: only what zq_dnd calls.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_); // items
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_); // armor
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_); // offhand
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_; // selected
    private int timesChanged;

    /**
     * The player is dropped, so add never applies vanilla's creative-mode absorption of the whole
     * stack.
     */
    public Inventory(Player player) {
    }

    // getSelected
    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    // getFreeSlot
    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    // add: tops up stacks of the same item and tags, the rest goes to the first free slot (a copy; the given stack is emptied)
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        // Vanilla tops up the selected slot and the offhand first; this scan starts at slot 0 and
        // never reaches the offhand.
        if (stack.m_41741_() > 1) {
            for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
                ItemStack existing = f_35974_.get(i);
                if (existing.m_41619_() || !ItemStack.m_150942_(existing, stack)) continue;
                int room = Math.min(existing.m_41741_(), m_6893_()) - existing.m_41613_();
                int moved = Math.min(room, stack.m_41613_());
                if (moved > 0) {
                    existing.m_41769_(moved);
                    stack.m_41774_(moved);
                }
            }
        }
        if (!stack.m_41619_()) {
            int slot = m_36062_();
            if (slot >= 0) {
                // The whole rest fills one slot, past the stack limit: 100 sticks stay one stack,
                // where vanilla splits them 64 and 36.
                f_35974_.set(slot, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        boolean added = stack.m_41619_() || stack.m_41613_() < before;
        if (added) m_6596_();
        return added;
    }

    // getContainerSize
    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    // getItem: items, then armor, then offhand
    @Override
    public ItemStack m_8020_(int index) {
        for (NonNullList<ItemStack> list : compartments) {
            if (index < list.size()) return list.get(index);
            index -= list.size();
        }
        return ItemStack.f_41583_;
    }

    // setItem
    @Override
    public void m_6836_(int index, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (index < list.size()) {
                list.set(index, stack);
                return;
            }
            index -= list.size();
        }
    }

    // clearContent
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.f_41583_);
    }

    // setChanged
    @Override
    public void m_6596_() {
        timesChanged++;
    }
}
