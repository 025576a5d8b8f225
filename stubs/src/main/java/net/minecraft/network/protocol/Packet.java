// Stand-in for net.minecraft.network.protocol.Packet: a game packet, written to bytes and handled by a listener.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
