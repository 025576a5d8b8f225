// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl: only what zq_dnd calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

// There is no network here: packets sent to the client are kept in order for the host to read.
public class ServerGamePacketListenerImpl {
    private final List<Packet<?>> sent = new ArrayList<>();

    // host: the connection of a logged-in player
    public ServerGamePacketListenerImpl(ServerPlayer player) {
    }

    // send
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }
}
