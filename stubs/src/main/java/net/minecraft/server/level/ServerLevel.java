// Stand-in for net.minecraft.server.level.ServerLevel: a Level of the integrated server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private boolean daylightCycle = true;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer m_7654_() { return server; } // getServer

    public Entity m_8791_(UUID uuid) { return entityByUuid(uuid); } // getEntity(UUID)

    public void m_8834_(ServerPlayer player) { m_7967_(player); } // addNewPlayer

    @Override public List<ServerPlayer> m_6907_() { // players
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    /**
     * hasTimeLeft is ignored here. This tick only advances time and ticks entities, skipping the
     * weather, chunk and block work that vanilla's tick runs.
     */
    public void m_8793_(BooleanSupplier hasTimeLeft) { // tick: time, then every entity's tick
        advanceTime(daylightCycle);
        for (Entity entity : entities()) {
            if (containsEntity(entity)) entity.m_8119_(); // not when an earlier tick removed it
        }
    }
}
