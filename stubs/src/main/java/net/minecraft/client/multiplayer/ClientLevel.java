// Stand-in for net.minecraft.client.multiplayer.ClientLevel: the client side's level.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** Host: a client-side level of the given dimension. */
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
}
