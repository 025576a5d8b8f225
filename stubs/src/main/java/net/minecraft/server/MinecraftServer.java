// Stand-in for net.minecraft.server.MinecraftServer: the integrated server: levels, players, commands.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private int tickCount;
    private boolean singleplayer = true;

    /**
     * Host constructor: an integrated server with the overworld, the nether and the end. Its
     * Commands posts RegisterCommandsEvent, so make the server after the mod's listeners are registered.
     */
    public MinecraftServer() {
        addLevel(Level.f_46428_);
        addLevel(Level.f_46429_);
        addLevel(Level.f_46430_);
        this.playerList = new PlayerList(this);
        this.commands = new Commands(Commands.CommandSelection.INTEGRATED, new net.minecraft.commands.CommandBuildContext() {});
    }

    /** Host: adds (or returns the existing) level of dimension. */
    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public PlayerList m_6846_() { return playerList; } // getPlayerList

    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); } // getLevel

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); } // overworld

    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); } // getAllLevels

    public Commands m_129892_() { return commands; } // getCommands

    public int m_129921_() { return tickCount; } // getTickCount

    public boolean m_129792_() { return singleplayer; } // isSingleplayer

    /** Host: whether this is a single-player (integrated) world; default true. */
    public void setSingleplayer(boolean singleplayer) { this.singleplayer = singleplayer; }

    public CommandSourceStack m_129893_() { // createCommandSourceStack: the server console, permission 4
        return CommandSourceStack.console(this);
    }

    /** Host: the tick counter step of m_5705_ alone, for a loader that posts level tick events itself. */
    public void advanceTickCount() { tickCount++; }
}
