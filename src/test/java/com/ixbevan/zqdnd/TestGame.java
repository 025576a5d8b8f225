package com.ixbevan.zqdnd;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.host.IntegratedHost;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The game shared by the tests of one JVM: on first start() the mod is booted through the
 * stand-in's loader into a temporary game folder, the integrated server is started and the
 * player "Dev" logs in. Every start() makes that folder the current game folder again (other
 * tests may point FMLPaths elsewhere).
 */
public final class TestGame {
    public static final String PLAYER = "Dev";
    private static IntegratedHost host;

    private TestGame() {
    }

    public static synchronized IntegratedHost start() {
        if (host == null) {
            Path dir;
            try {
                dir = Files.createTempDirectory("zq_dnd-game");
                Path made = dir;
                Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(made)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            host = IntegratedHost.boot(dir);
            host.login(PLAYER);
        }
        FMLPaths.setGameDir(host.gameDir());
        return host;
    }

    private static void deleteTree(Path dir) {
        try (java.util.stream.Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // a temporary folder left behind is harmless
        }
    }

    public static Path gameDir() {
        return start().gameDir();
    }

    public static MinecraftServer server() {
        return start().server();
    }

    /** The logged-in server player "Dev". */
    public static ServerPlayer player() {
        return start().player(PLAYER);
    }

    public static Minecraft minecraft() {
        return start().minecraft();
    }
}
