// Stand-in for net.minecraftforge.network.NetworkDirection: which way a packet travels.
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

public enum NetworkDirection {
    PLAY_TO_SERVER(LogicalSide.SERVER),
    PLAY_TO_CLIENT(LogicalSide.CLIENT);

    NetworkDirection(LogicalSide receptionSide) {
    }
}
