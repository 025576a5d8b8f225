// Stand-in for net.minecraft.world.level.block.Block: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    // Host constructor (vanilla takes BlockBehaviour.Properties).
    public Block() {
        // Each block gets a single state with no properties, unlike vanilla, where the
        // StateDefinition holds one state for every combination of property values.
        this.defaultState = new BlockState(this);
    }

    public final BlockState m_49966_() { return defaultState; } // defaultBlockState

    @Override public String toString() {
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + (key == null ? "unregistered" : key.toString()) + "}";
    }
}
