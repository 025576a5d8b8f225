// Stand-in for net.minecraft.network.PacketListener: the side that handles packets.
package net.minecraft.network;

public interface PacketListener {
}
