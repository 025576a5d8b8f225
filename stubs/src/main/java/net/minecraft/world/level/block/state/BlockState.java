// Stand-in for net.minecraft.world.level.block.state.BlockState: only what the mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    // Host constructor: the (property-less) state of block; Block.m_49966_() hands out its one state.
    public BlockState(Block block) {
        this.block = block;
    }

    public Block m_60734_() { return block; } // getBlock

    public boolean m_60713_(Block other) { return block == other; } // is(Block)

    public boolean m_204336_(TagKey<Block> tag) { return tag.contains(block); } // is(TagKey<Block>)

    public boolean m_60795_() { return block instanceof AirBlock; } // isAir

    @Override public String toString() { return "BlockState{" + block + "}"; }
}
