// Stand-in for net.minecraft.world.level.block.entity.BlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected final BlockPos f_58858_; // worldPosition
    protected Level f_58857_; // level
    private int changeCount;

    // Host constructor (vanilla also takes the BlockEntityType).
    public BlockEntity(BlockPos pos, BlockState state) {
        this.f_58858_ = pos;
    }

    public BlockPos m_58899_() { return f_58858_; } // getBlockPos

    public void m_142339_(Level level) { this.f_58857_ = level; } // setLevel

    public void m_6596_() { changeCount++; } // setChanged
}
