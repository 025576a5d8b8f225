// Stand-in for net.minecraft.world.level.block.AirBlock: the block of empty space.
package net.minecraft.world.level.block;

public class AirBlock extends Block {
}
