// Stand-in for net.minecraft.world.level.block.Blocks: a few vanilla blocks (registered by BuiltInRegistries).
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block f_50016_ = new AirBlock(); // AIR
    public static final Block f_50069_ = new Block(); // STONE
    public static final Block f_50440_ = new Block(); // GRASS_BLOCK
    public static final Block f_50493_ = new Block(); // DIRT
    public static final Block f_50087_ = new ChestBlock(); // CHEST

    private Blocks() {}
}
