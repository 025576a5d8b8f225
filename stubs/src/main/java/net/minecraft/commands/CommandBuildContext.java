// Stand-in for net.minecraft.commands.CommandBuildContext: the lookup context commands are built with.
package net.minecraft.commands;

public interface CommandBuildContext {
}
