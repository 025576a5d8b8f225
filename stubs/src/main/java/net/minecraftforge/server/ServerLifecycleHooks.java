// Stand-in for net.minecraftforge.server.ServerLifecycleHooks: the running (integrated) server.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null when none. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host: set when the integrated server starts, null when it stops. */
    public static void setServer(MinecraftServer server) {
        currentServer = server;
    }
}
