/*
 * Applies attribute modifiers that are removed after a number of ticks. apply adds the modifier at
 * once and records a Grant in a static list. The Grant holds the entity UUID, attribute id,
 * modifier UUID, expiry time and level. tick must be called for each ServerLevel; it removes the
 * modifiers of that level's expired grants and drops those grants from the list.
 */
package com.ixbevan.zqdnd.engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class TemporaryAttributeManager {
    private record Grant(UUID entityId, String attributeId, UUID modifierId, long expiresAt, ServerLevel level) {
    }

    private static final List<Grant> GRANTS = new ArrayList<>();
    /**
     * Bumped under the class lock in apply. Two grants made in the same tick for the same entity
     * and reason therefore still hash to different modifier UUIDs.
     */
    private static long SEQUENCE = 0L;

    private TemporaryAttributeManager() {
    }

    public static void apply(LivingEntity entity, Attribute attribute, double amount, int durationTicks, String reason) {
        apply(entity, attribute, amount, AttributeModifier.Operation.ADDITION, durationTicks, reason);
    }

    public static void apply(LivingEntity entity, Attribute attribute, double amount, AttributeModifier.Operation operation, int durationTicks, String reason) {
        // Amounts within 1.0E-9 of zero are ignored. So are entities not in a ServerLevel and
        // entities without an instance of the attribute.
        if (entity == null || attribute == null || operation == null || Math.abs(amount) <= 1.0E-9) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        ResourceLocation attributeId = BuiltInRegistries.f_256951_.m_7981_(attribute);
        long sequence;
        String prefix;
        synchronized (TemporaryAttributeManager.class) {
            SEQUENCE += 1L;
            sequence = SEQUENCE;
            prefix = reason == null ? "zq_dnd" : reason;
        }
        String seed = prefix + ":" + entity.m_20148_() + ":" + level.m_46467_() + ":" + sequence;
        UUID modifierId = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
        instance.m_22118_(new AttributeModifier(modifierId, "ZQ DND Temporary", amount, operation));
        // Expiry is the current level time plus at least one tick. From time 1000, a 40-tick grant
        // expires at 1040, and a duration of 0 or less gives 1001.
        GRANTS.add(new Grant(entity.m_20148_(), attributeId == null ? "" : attributeId.toString(), modifierId, level.m_46467_() + Math.max(1, durationTicks), level));
    }

    public static void tick(ServerLevel level) {
        if (level == null || GRANTS.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        Iterator<Grant> iterator = GRANTS.iterator();
        while (iterator.hasNext()) {
            Grant grant = iterator.next();
            // Grants of other levels wait for their own level's call. A grant is handled on the
            // first call whose time is at or past its expiry.
            if (grant.level() != level || now < grant.expiresAt()) {
                continue;
            }
            // An entity that changed dimension is looked up in the server's other levels.
            Entity holder = level.m_8791_(grant.entityId());
            for (ServerLevel other : level.m_7654_().m_129785_()) {
                if (holder == null) holder = other.m_8791_(grant.entityId());
            }
            // The modifier is removed by its UUID, and only when the stored attribute id still
            // resolves in the registry.
            if (holder instanceof LivingEntity entity) {
                ResourceLocation attributeId = ResourceLocation.m_135820_(grant.attributeId());
                if (attributeId != null && BuiltInRegistries.f_256951_.m_7804_(attributeId)) {
                    Attribute attribute = BuiltInRegistries.f_256951_.m_7745_(attributeId);
                    AttributeInstance instance = entity.m_21051_(attribute);
                    if (instance != null) {
                        instance.m_22120_(grant.modifierId());
                    }
                }
            }
            // The grant is dropped even when the entity isn't found in any level, so its modifier
            // is not removed here.
            iterator.remove();
        }
    }
}
