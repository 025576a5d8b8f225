// Stand-in host (no Forge counterpart): the integrated server and its client in one JVM, as in
// single player. It boots the mod through ModLoader, starts the server, logs players in and out,
// ticks client and server in vanilla order with Forge's tick events, presses keys and stops.
package net.minecraftforge.fml.host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IntegratedHost {
    private static final Logger LOGGER = LoggerFactory.getLogger("IntegratedHost");
    private static final BooleanSupplier HAS_TIME = () -> true;
    private static IntegratedHost instance;

    private final Path gameDir;
    private final ModLoader.LoadedMod mod;
    private final MinecraftServer server;
    private final Minecraft minecraft;
    private boolean stopped;

    private IntegratedHost(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.mod = ModLoader.load(this.gameDir);
        this.minecraft = Minecraft.m_91087_(); // getInstance (the loader made it for the key mappings)
        LOGGER.info("Starting integrated server");
        this.server = new MinecraftServer(); // its Commands posts RegisterCommandsEvent
        ServerLifecycleHooks.setServer(server);
        LOGGER.info("Integrated server started");
    }

    /**
     * Boots the mod and starts the integrated server into gameDir on first call; later calls
     * return the same host (one per JVM: the mod's registries and buses are static), whatever
     * folder they name.
     */
    public static synchronized IntegratedHost boot(Path gameDir) {
        if (instance == null) {
            instance = new IntegratedHost(gameDir);
        } else if (!instance.gameDir.equals(gameDir.toAbsolutePath().normalize())) {
            LOGGER.debug("Host already booted in {}, not in {}", instance.gameDir, gameDir);
        }
        return instance;
    }

    /** The booted host, or null before boot. */
    public static synchronized IntegratedHost get() {
        return instance;
    }

    public Path gameDir() {
        return gameDir;
    }

    public MinecraftServer server() {
        return server;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /**
     * Logs a player in, as PlayerList.placeNewPlayer and the client's login handling do: the
     * ServerPlayer joins the overworld and the player list, the client gets a ClientLevel and a
     * LocalPlayer of the same name (same UUID), then PlayerLoggedInEvent is posted.
     */
    public ServerPlayer login(String name) {
        ServerLevel overworld = server.m_129783_(); // overworld
        ServerPlayer player = new ServerPlayer(server, overworld, name);
        server.m_6846_().addPlayer(player); // getPlayerList
        ClientLevel clientLevel = new ClientLevel(Level.f_46428_); // OVERWORLD
        LocalPlayer localPlayer = new LocalPlayer(minecraft, clientLevel, name);
        clientLevel.m_7967_(localPlayer); // addFreshEntity
        minecraft.f_91073_ = clientLevel; // level
        minecraft.f_91074_ = localPlayer; // player
        LOGGER.info("{} joined the game ({})", name, player.m_20148_()); // getUUID
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** The logged-in server player of that name, or null. */
    public ServerPlayer player(String name) {
        return server.m_6846_().m_11255_(name); // getPlayerList, getPlayerByName
    }

    /** Moves the player to the level of dimension, as a portal does: the same ServerPlayer changes level. */
    public void changeDimension(ServerPlayer player, ResourceKey<Level> dimension) {
        ServerLevel target = server.m_129880_(dimension); // getLevel
        player.m_9236_().removeEntity(player); // level
        player.m_284535_(target); // setLevel
        target.m_7967_(player); // addFreshEntity
    }

    /** Logs the player out: PlayerLoggedOutEvent, off the server; the client leaves its world. */
    public void logout(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11286_(player); // remove
        LocalPlayer local = minecraft.f_91074_;
        if (local != null && local.m_20148_().equals(player.m_20148_())) {
            minecraft.m_91152_(null); // setScreen
            minecraft.f_91074_ = null;
            minecraft.f_91073_ = null;
        }
        LOGGER.info("{} left the game", player.m_7755_().getString()); // getName
    }

    /** Stops the server: ServerStoppingEvent, every player logged out, no current server. Once. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        LOGGER.info("Stopping server");
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : server.m_6846_().m_11314_()) { // getPlayers
            logout(player);
        }
        ServerLifecycleHooks.setServer(null);
        LOGGER.info("Server stopped");
    }

    /** Runs a command (with or without its slash) as the client's player, as the chat box does. */
    public void sendCommand(String command) {
        LocalPlayer local = minecraft.f_91074_;
        if (local == null) {
            throw new IllegalStateException("No player logged in");
        }
        local.f_108617_.m_246623_(command.startsWith("/") ? command.substring(1) : command); // connection.sendCommand
    }

    /**
     * Presses a key (GLFW code) for one tick, as the keyboard handler does: with a screen open the
     * screen gets keyPressed, otherwise the key mappings on that key are clicked; then one tick
     * runs and the key is let go.
     */
    public void pressKey(int keyCode) {
        GLFW.setKeyDown(keyCode, true);
        if (minecraft.f_91080_ != null) { // screen
            minecraft.f_91080_.m_7933_(keyCode, 0, 0); // keyPressed
        } else {
            KeyMapping.pressKey(keyCode);
        }
        try {
            tick();
        } finally {
            KeyMapping.releaseKey(keyCode);
            GLFW.setKeyDown(keyCode, false);
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    /**
     * One game tick, in vanilla order: client (ClientTickEvent START, the screen's tick, the
     * LocalPlayer's tick inside PlayerTickEvent START/END, ClientTickEvent END), then server
     * (ServerTickEvent START, per level LevelTickEvent START, the level's tick of its entities,
     * PlayerTickEvent START/END per player, LevelTickEvent END, then ServerTickEvent END), then
     * the server's inventory sync to the client.
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        minecraft.m_91398_(); // tick (the current screen)
        LocalPlayer local = minecraft.f_91074_;
        if (local != null) {
            tickPlayer(local);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));

        if (stopped) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, HAS_TIME, server));
        server.advanceTickCount();
        for (ServerLevel level : server.m_129785_()) { // getAllLevels
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, HAS_TIME));
            level.m_8793_(HAS_TIME); // tick: time and entities
            List<ServerPlayer> players = new ArrayList<>(level.m_6907_()); // players
            for (ServerPlayer player : players) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, HAS_TIME));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, HAS_TIME, server));
        syncInventory();
    }

    // The container sync: the client's LocalPlayer gets the changed slots of its server player's
    // inventory (items, armour, offhand) as copies, and the selected slot, as vanilla leaves it.
    private void syncInventory() {
        LocalPlayer local = minecraft.f_91074_;
        ServerPlayer player = local == null ? null : server.m_6846_().m_11259_(local.m_20148_()); // getPlayerList, getPlayer, getUUID
        if (player == null) {
            return;
        }
        Inventory from = player.m_150109_(); // getInventory
        Inventory to = local.m_150109_();
        for (int i = 0; i < from.m_6643_(); i++) { // getContainerSize
            if (!ItemStack.m_41728_(from.m_8020_(i), to.m_8020_(i))) { // matches, getItem
                to.m_6836_(i, from.m_8020_(i).m_41777_()); // setItem, copy
            }
        }
        to.f_35977_ = from.f_35977_; // selected
    }

    // LocalPlayer.tick: Forge posts PlayerTickEvent START and END around the player's tick.
    private static void tickPlayer(Player player) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
        player.m_8119_(); // tick
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }
}
