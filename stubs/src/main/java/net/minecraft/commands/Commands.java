// Stand-in for net.minecraft.commands.Commands: the server's Brigadier dispatcher and how a command
// line is run on it.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> f_82090_ = new CommandDispatcher<>(); // dispatcher

    /** As vanilla (no vanilla commands here) and Forge: the mod's commands come from RegisterCommandsEvent. */
    public Commands(Commands.CommandSelection selection, CommandBuildContext context) {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(f_82090_, selection, context));
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() { return f_82090_; } // getDispatcher

    public int m_230957_(CommandSourceStack source, String command) { // performPrefixedCommand
        return performCommand(source, command.startsWith("/") ? command.substring(1) : command);
    }

    private int performCommand(CommandSourceStack source, String command) {
        try {
            // Executes straight away; Forge first posts a cancellable CommandEvent, which never
            // happens here.
            return f_82090_.execute(command, source);
        } catch (CommandSyntaxException e) {
            // getMessage already holds the input context, so it goes out as one line; vanilla
            // sends the raw message and the context separately.
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { // literal
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { // argument
        return RequiredArgumentBuilder.argument(name, type);
    }

    public enum CommandSelection {
        ALL(true, true),
        DEDICATED(false, true),
        INTEGRATED(true, false);

        CommandSelection(boolean includeIntegrated, boolean includeDedicated) {
        }
    }
}
