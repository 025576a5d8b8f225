// Stand-in for net.minecraftforge.network.simple.SimpleChannel: a loopback channel. Each message is
// encoded to bytes with FriendlyByteBuf, decoded from those bytes and handed to its handler with a
// NetworkEvent.Context, as if it had crossed the wire between the integrated server and its client.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    /** One registered message type. */
    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();
    private final List<java.util.function.Consumer<Object>> observers = new java.util.concurrent.CopyOnWriteArrayList<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Duplicate message index " + index + " on channel " + name);
        }
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer);
        byType.put(messageType, codec);
        byIndex.put(index, codec);
    }

    /** Host: the registered message classes, by index order. */
    public List<Class<?>> messageTypes() {
        List<Class<?>> types = new java.util.ArrayList<>();
        byIndex.keySet().stream().sorted().forEach(i -> types.add(byIndex.get(i).type()));
        return types;
    }

    /** Client→server: the handler runs with the server's first player as sender. */
    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, firstServerPlayer());
    }

    /** Server→client (PLAYER, ALL) or client→server (SERVER). */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
        } else if (!target.players().isEmpty()) {
            // one client lives in this JVM: it receives the packet once
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    /** Host: encode, decode and handle one message as if received from the other side. */
    @SuppressWarnings("unchecked")
    public <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Codec<M> codec = (Codec<M>) byType.get(message.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        }
        FriendlyByteBuf out = new FriendlyByteBuf();
        codec.encoder().accept(message, out);
        byte[] bytes = out.toByteArray();
        M decoded = codec.decoder().apply(new FriendlyByteBuf(bytes));
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        observers.forEach(observer -> observer.accept(decoded));
        codec.handler().accept(decoded, () -> context);
    }

    // m_6846_ getPlayerList, m_11314_ getPlayers
    private static ServerPlayer firstServerPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        return players.isEmpty() ? null : players.get(0);
    }

    /** Host: also hands every decoded message to the observer (a test reads the replies); returns its remover. */
    public Runnable observe(java.util.function.Consumer<Object> observer) {
        observers.add(observer);
        return () -> observers.remove(observer);
    }
}
