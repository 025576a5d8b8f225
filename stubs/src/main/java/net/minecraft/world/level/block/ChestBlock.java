// Stand-in for net.minecraft.world.level.block.ChestBlock: places a ChestBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike vanilla, this chest has no facing, chest-type or waterlogged properties and no
 * double-chest handling.
 */
public class ChestBlock extends Block implements EntityBlock {
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { // newBlockEntity
        return new ChestBlockEntity(pos, state);
    }
}
