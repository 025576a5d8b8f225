/*
 * Holds timed or permanent enchantment levels granted to entities, in one static map keyed by
 * entity UUID and then enchantment id, shared across all levels. grant() merges a new grant with
 * any existing one for the same enchantment. level() reads a grant and removes it once its expiry
 * tick is reached. tick() sweeps all grants once per server tick: it expires them, follows
 * entities into other dimensions, and revokes rule-bound grants whose owner is offline or no
 * longer passes the rule check. clear() drops everything for one entity.
 */
package com.ixbevan.zqdnd.engine;

import com.ixbevan.zqdnd.Rule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Server-side temporary virtual enchantment grants.
 */
public final class VirtualEnchantmentState {
    /**
     * expiresAt is an absolute game tick, or -1 for no expiry. dimension records where the entity
     * was seen, so tick() can look it up without scanning every level.
     */
    private record Grant(int level, long expiresAt, UUID ownerUuid, String ruleId, ResourceKey<Level> dimension) {}

    private static final Map<UUID, Map<ResourceLocation, Grant>> GRANTS = new HashMap<>();

    private VirtualEnchantmentState() {
    }

    public static void grant(LivingEntity entity, ResourceLocation enchantmentId, int level, long durationTicks,
            long gameTime, UUID ownerUuid, String ruleId) {
        // A non-positive level is ignored; it does not remove an existing grant.
        if (entity == null || enchantmentId == null || level <= 0) return;
        long expiresAt = durationTicks <= 0 ? -1L : gameTime + durationTicks;
        Map<ResourceLocation, Grant> map = GRANTS.computeIfAbsent(entity.m_20148_(), ignored -> new LinkedHashMap<>());
        Grant old = map.get(enchantmentId);
        Grant next = new Grant(level, expiresAt, ownerUuid, ruleId == null ? "" : ruleId, entity.m_9236_().m_46472_());
        // A higher level replaces the stored grant and a lower one is discarded. At equal level, a
        // stored permanent grant is kept; otherwise the new grant wins if it is permanent or
        // expires later. For example, with level 2 until tick 500 stored, level 2 until 800
        // replaces it, level 2 until 400 does not, and level 1 is ignored.
        boolean replace = old == null || level > old.level();
        if (old != null && level == old.level()) {
            if (old.expiresAt() < 0L) replace = false;
            else if (expiresAt < 0L || expiresAt > old.expiresAt()) replace = true;
        }
        if (replace) map.put(enchantmentId, next);
    }

    public static void grant(LivingEntity entity, ResourceLocation enchantmentId, int level, long durationTicks, long gameTime) {
        // The owner defaults to the entity itself and the rule id is blank, so tick() only expires
        // these grants by time.
        UUID owner = entity == null ? null : entity.m_20148_();
        grant(entity, enchantmentId, level, durationTicks, gameTime, owner, "");
    }

    public static int level(LivingEntity entity, ResourceLocation enchantmentId, long gameTime) {
        if (entity == null || enchantmentId == null) return 0;
        Map<ResourceLocation, Grant> map = GRANTS.get(entity.m_20148_());
        if (map == null) return 0;
        Grant grant = map.get(enchantmentId);
        if (grant == null) return 0;
        // Expiry includes the expiry tick itself, so a grant ending at 500 reads 0 at tick 500.
        // Expired grants are removed here lazily, and the entity's map is dropped once it is
        // empty.
        if (grant.expiresAt() >= 0L && gameTime >= grant.expiresAt()) {
            map.remove(enchantmentId);
            if (map.isEmpty()) GRANTS.remove(entity.m_20148_());
            return 0;
        }
        return grant.level();
    }

    public static void clear(LivingEntity entity) {
        if (entity != null) GRANTS.remove(entity.m_20148_());
    }

    /**
     * Holds the server tick of the last sweep. tick() receives a level but sweeps grants for every
     * level, so later calls in the same server tick return early.
     */
    private static int lastProcessedServerTick = -1;

    public static void tick(ServerLevel level) {
        if (level == null || GRANTS.isEmpty() || level.m_7654_() == null) return;
        int serverTick = level.m_7654_().m_129921_();
        if (serverTick == lastProcessedServerTick) return;
        lastProcessedServerTick = serverTick;
        MinecraftServer server = level.m_7654_();
        var entityIterator = GRANTS.entrySet().iterator();
        while (entityIterator.hasNext()) {
            var entityEntry = entityIterator.next();
            Map<ResourceLocation, Grant> grantMap = entityEntry.getValue();
            // The first grant in iteration order supplies the dimension searched first for the
            // entity.
            Grant firstGrant = grantMap.values().stream().findFirst().orElse(null);
            if (firstGrant == null) {
                entityIterator.remove();
                continue;
            }
            ServerLevel candidate = server.m_129880_(firstGrant.dimension());
            LivingEntity entity = candidate == null ? null
                    : candidate.m_8791_(entityEntry.getKey()) instanceof LivingEntity living ? living : null;
            if (entity == null) {
                // The entity may have changed dimension; search every level and re-home its grants.
                candidate = null;
                for (ServerLevel fallback : server.m_129785_()) {
                    if (fallback.m_8791_(entityEntry.getKey()) instanceof LivingEntity living) {
                        candidate = fallback;
                        entity = living;
                        break;
                    }
                }
                if (entity != null) {
                    // Grants are immutable records, so each one is rebuilt with the level the
                    // entity was found in. The existing map is then refilled in place.
                    Map<ResourceLocation, Grant> updated = new LinkedHashMap<>();
                    for (Map.Entry<ResourceLocation, Grant> grantEntry : grantMap.entrySet()) {
                        Grant value = grantEntry.getValue();
                        updated.put(grantEntry.getKey(), new Grant(value.level(), value.expiresAt(), value.ownerUuid(),
                                value.ruleId(), candidate.m_46472_()));
                    }
                    grantMap.clear();
                    grantMap.putAll(updated);
                }
            }
            // An entity not found in any level loses all its grants, permanent ones included.
            if (entity == null || candidate == null) {
                entityIterator.remove();
                continue;
            }
            // Expiry is measured against the game time of the level the entity was found in.
            long gameTime = candidate.m_46467_();
            var grantIterator = grantMap.entrySet().iterator();
            while (grantIterator.hasNext()) {
                Grant grant = grantIterator.next().getValue();
                if (grant.expiresAt() >= 0L && gameTime >= grant.expiresAt()) {
                    grantIterator.remove();
                    continue;
                }
                // Grants without an owner or rule id are limited only by time. The rest stay only
                // while the owner is online and still satisfies the rule.
                if (grant.ownerUuid() == null || grant.ruleId().isBlank()) continue;
                ServerPlayer owner = server.m_6846_().m_11259_(grant.ownerUuid());
                if (owner == null) {
                    grantIterator.remove();
                    continue;
                }
                Rule rule = RuleRegistry.get(grant.ruleId());
                // A rule missing from the registry, or an owner who fails AccessoryChecker for it,
                // revokes the grant during this sweep.
                if (rule == null || !AccessoryChecker.has(owner, rule)) grantIterator.remove();
            }
            if (grantMap.isEmpty()) entityIterator.remove();
        }
    }
}
