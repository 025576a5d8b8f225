// Stand-in for net.minecraft.world.level.block.entity.ChestBlockEntity: a 27-slot container.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items = new ItemStack[27];

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override public int m_6643_() { return items.length; } // getContainerSize

    @Override public ItemStack m_8020_(int slot) { // getItem
        // A slot outside 0..26 gives EMPTY here, while vanilla's list lookup throws.
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    @Override public void m_6836_(int slot, ItemStack stack) { // setItem
        // A null stack is stored as EMPTY here, while vanilla's NonNullList rejects null.
        items[slot] = stack == null ? ItemStack.f_41583_ : stack;
        if (stack != null && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    @Override public void m_6596_() { super.m_6596_(); } // setChanged
}
