// Stand-in for net.minecraft.commands.CommandSourceStack: who runs a command (entity, level, server,
// permission level); feedback and failures are printed.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
        new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final Entity entity;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final String textName;
    private final boolean silent;

    /** Host constructor: entity (may be null), its level and server, and the permission level (0-4). */
    public CommandSourceStack(Entity entity, ServerLevel level, MinecraftServer server, int permissionLevel) {
        this(entity, level, server, permissionLevel,
            entity == null ? "Server" : entity.m_7755_().getString(), false);
    }

    private CommandSourceStack(Entity entity, ServerLevel level, MinecraftServer server, int permissionLevel,
                               String textName, boolean silent) {
        this.entity = entity;
        this.level = level;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.silent = silent;
    }

    /** Host: the server console's source (what MinecraftServer.m_129893_ returns). */
    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(null, server.m_129783_(), server, 4, "Server", false);
    }

    public CommandSourceStack m_81325_(int level) { // withPermission
        return level == permissionLevel ? this : new CommandSourceStack(entity, this.level, server, level, textName, silent);
    }

    public CommandSourceStack m_81324_() { // withSuppressedOutput
        return silent ? this : new CommandSourceStack(entity, level, server, permissionLevel, textName, true);
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException { // getPlayerOrException
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    public void m_81352_(Component message) { // sendFailure
        // Only prints to standard output; vanilla sends the message to the source in red, and
        // skips it when the source does not accept failures.
        if (!silent) System.out.println("[failure] " + message.getString());
    }
}
