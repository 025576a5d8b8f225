// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener: sends the player's commands to the integrated server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public class ClientPacketListener {
    private final Minecraft minecraft;

    /** Host: the connection of the given client to the integrated server. */
    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Runs the command (no leading slash needed) on the integrated server as the matching server player. */
    public void m_246623_(String command) { // sendCommand
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        LocalPlayer player = this.minecraft.f_91074_;
        if (server == null || player == null) {
            System.out.println("[client] command not sent, no integrated server or player: /" + command);
            return;
        }
        ServerPlayer serverPlayer = server.m_6846_().m_11259_(player.m_20148_());
        if (serverPlayer == null) {
            System.out.println("[client] command not sent, player not on the server: /" + command);
            return;
        }
        server.m_129892_().m_230957_(serverPlayer.m_20203_(), command);
    }
}
