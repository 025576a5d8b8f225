// Stand-in for net.minecraft.client.Minecraft: the client singleton with player, level, screen, font, options and window.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_; // player
    public ClientLevel f_91073_; // level
    public Screen f_91080_; // screen
    public final Font f_91062_; // font
    public final Options f_91066_; // options
    private final Window window;

    /** Host: a client with a 1280x720 window at GUI scale 2 (screens 640x360); becomes the instance. */
    public Minecraft() {
        this.f_91062_ = new Font();
        this.f_91066_ = new Options();
        this.window = new Window(1280, 720, 2.0D);
        instance = this;
    }

    /** The client, made on first ask. */
    public static synchronized Minecraft m_91087_() { // getInstance
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    /**
     * Tells the old screen it is removed, makes the new one current and runs its init with the
     * window's GUI-scaled size, every time, as vanilla does. Null closes the current screen.
     */
    public void m_91152_(Screen screen) { // setScreen
        Screen old = this.f_91080_;
        if (old != null && screen != old) {
            old.m_7861_();
        }
        this.f_91080_ = screen;
        if (screen != null) {
            KeyMapping.all().forEach(KeyMapping::release);
            screen.m_6575_(this, this.window.m_85445_(), this.window.m_85446_());
        }
    }

    public Window m_91268_() { // getWindow
        return this.window;
    }

    public ClientPacketListener m_91403_() { // getConnection
        return this.f_91074_ == null ? null : this.f_91074_.f_108617_;
    }

    /** One client tick of the current screen (the Forge tick events are posted by the caller). */
    public void m_91398_() { // tick
        if (this.f_91080_ != null) {
            this.f_91080_.m_86600_();
        }
    }
}
