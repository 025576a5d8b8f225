// Stand-in for net.minecraft.client.player.LocalPlayer: the client's own player with its connection.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener f_108617_; // connection

    public LocalPlayer(Minecraft minecraft, ClientLevel level, String name) {
        super(level, name);
        // Creates its own connection; vanilla's constructor is handed one.
        this.f_108617_ = new ClientPacketListener(minecraft);
    }
}
