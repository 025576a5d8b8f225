// Stand-in for net.minecraft.server.players.PlayerList: the players logged in to the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    // Host constructor (vanilla also takes registries and player data storage).
    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> m_11314_() { return Collections.unmodifiableList(new ArrayList<>(players)); } // getPlayers

    public ServerPlayer m_11259_(UUID uuid) { // getPlayer(UUID)
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(uuid)) return player;
        }
        return null;
    }

    public ServerPlayer m_11255_(String name) { // getPlayerByName
        for (ServerPlayer player : players) {
            if (player.m_7755_().getString().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** Host: logs player in (placeNewPlayer without a connection): into the list and into its level. */
    public void addPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        if (player.m_9236_() instanceof ServerLevel level) level.m_8834_(player);
    }

    public void m_11286_(ServerPlayer player) { // remove (logout): out of the list and out of its level
        players.remove(player);
        player.m_9236_().removeEntity(player);
    }
}
