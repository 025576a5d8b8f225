/*
 * Pushes each player's per-rule runtime state to that player's client. A packet for a rule is sent
 * only when a string signature of its visible fields differs from the one last sent, unless the
 * sync is forced. LAST_SENT keeps those signatures per player UUID. clear() drops a player's
 * signatures, so that player's next sync resends every rule that has a runtime.
 */
package com.ixbevan.zqdnd.engine;

import com.ixbevan.zqdnd.Network;
import com.ixbevan.zqdnd.Rule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class ZqDndStateSync {
    private static final Map<UUID, Map<String, String>> LAST_SENT = new HashMap<>();

    private ZqDndStateSync() {
    }

    public static void sync(ServerPlayer player) {
        sync(player, false);
    }

    /**
     * With force set, every rule with a runtime is sent even if unchanged, and its signature is
     * still recorded.
     */
    public static void sync(ServerPlayer player, boolean force) {
        if (player == null) return;
        PlayerRuleState state = PlayerRuleState.get(player);
        UUID uuid = player.m_20148_();
        Map<String, String> sent = LAST_SENT.computeIfAbsent(uuid, ignored -> new HashMap<>());
        // The game time is read once, so the kill and sacrifice counts in the signature and in the
        // packet come from the same moment.
        long now = player.m_9236_().m_46467_();
        for (Rule rule : RuleRegistry.all()) {
            RuleRuntime runtime = state.get(rule.id);
            // A rule without a runtime for this player is skipped, and any signature stored
            // earlier for it stays.
            if (runtime == null) continue;
            // Only send a packet when the rule's visible state changed since the last sync.
            String signature = runtime.getCooldownRemaining() + "|" + runtime.getResourceCounter() + "|"
                    + runtime.getModifierCount() + "|" + runtime.isModifierOnceTriggered() + "|"
                    + runtime.getCharge() + "|" + runtime.getChargeMultiplier() + "|"
                    + runtime.getChargeTagRemaining() + "|" + runtime.getSolidRemaining() + "|"
                    + runtime.getEtherealRemaining() + "|" + runtime.getReactionCount() + "|"
                    + runtime.getReactionRecoverAt() + "|"
                    + runtime.killEventCount(now, 3600L) + "|"
                    + runtime.sacrificeEventCount(now, 1200L);
            // For example, if only the cooldown remaining changes from 40 to 39, the signature
            // differs and a full packet for that rule is sent.
            if (!force && signature.equals(sent.get(rule.id))) continue;
            sent.put(rule.id, signature);
            // Packet fields follow the signature's order, and the kill and sacrifice windows of
            // 3600 and 1200 ticks match VariableResolver.
            Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Network.StateSyncPacket(
                    rule.id,
                    runtime.getCooldownRemaining(),
                    runtime.getResourceCounter(),
                    runtime.getModifierCount(),
                    runtime.isModifierOnceTriggered(),
                    runtime.getCharge(),
                    runtime.getChargeMultiplier(),
                    runtime.getChargeTagRemaining(),
                    runtime.getSolidRemaining(),
                    runtime.getEtherealRemaining(),
                    runtime.getReactionCount(),
                    runtime.getReactionRecoverAt(),
                    runtime.killEventCount(now, 3600L),
                    runtime.sacrificeEventCount(now, 1200L)));
        }
    }

    public static void clear(ServerPlayer player) {
        if (player != null) LAST_SENT.remove(player.m_20148_());
    }
}
