// Stand-in for net.minecraftforge.network.PacketDistributor: who receives a server→client packet.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Only PLAYER, ALL and SERVER exist here; Forge offers more targets, such as ones for players
 * tracking an entity.
 */
public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT,
            player -> List.of(player));
    /** Every player of the running server. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT,
            ignored -> allPlayers());
    /** The server (client→server). */
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER,
            ignored -> List.of());

    private final NetworkDirection direction;
    private final java.util.function.Function<T, List<ServerPlayer>> resolver;

    private PacketDistributor(NetworkDirection direction, java.util.function.Function<T, List<ServerPlayer>> resolver) {
        this.direction = direction;
        this.resolver = resolver;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(direction, resolver.apply(input.get()));
    }

    // m_6846_ getPlayerList, m_11314_ getPlayers
    private static List<ServerPlayer> allPlayers() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    }

    /** A resolved destination. */
    public static class PacketTarget {
        private final NetworkDirection direction;
        private final List<ServerPlayer> players;

        PacketTarget(NetworkDirection direction, List<ServerPlayer> players) {
            this.direction = direction;
            this.players = players;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** Host: the server players the packet is addressed to (empty for SERVER). */
        public List<ServerPlayer> players() {
            return players;
        }
    }
}
