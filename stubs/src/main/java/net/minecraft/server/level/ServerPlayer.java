// Stand-in for net.minecraft.server.level.ServerPlayer: only what zq_dnd calls.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer f_8924_; // server
    public ServerGamePacketListenerImpl f_8906_; // connection

    // host: vanilla takes a GameProfile; a logged-in single-player owner (op level 4) with its connection
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
        setPermissionLevel(4);
    }

    // getServer
    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    // teleportTo(level, x, y, z, yRot, xRot): moves between levels as vanilla does
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != m_9236_()) {
            if (m_9236_() != null) m_9236_().removeEntity(this);
            m_284535_(level);
            level.m_7967_(this);
        }
        m_7678_(x, y, z, yRot, xRot);
    }
}
