/*
 * Exposes VirtualEnchantmentState grants through EnchantmentProvider, reading each grant at the
 * game time of the entity's own level, so a grant past its expiry reads 0 and is dropped by that
 * lookup.
 */
package com.ixbevan.zqdnd.engine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Reads ZQ DND's temporary virtual enchantment grants.
 */
public final class VirtualEnchantmentProvider implements EnchantmentProvider {

    @Override
    public boolean hasEnchantment(LivingEntity entity, ResourceLocation enchantmentId, int minLevel) {
        // A minLevel below 1 is raised to 1, so a query for 0 still needs an active grant.
        return getEnchantmentLevel(entity, enchantmentId) >= Math.max(1, minLevel);
    }

    @Override
    public int getEnchantmentLevel(LivingEntity entity, ResourceLocation enchantmentId) {
        if (entity == null || enchantmentId == null) return 0;
        return VirtualEnchantmentState.level(entity, enchantmentId, entity.m_9236_().m_46467_());
    }

    @Override
    public List<EffectSource> getEnchantmentSources(LivingEntity entity, ResourceLocation enchantmentId) {
        List<EffectSource> sources = new ArrayList<>();
        if (entity == null || enchantmentId == null) return sources;
        int level = VirtualEnchantmentState.level(entity, enchantmentId, entity.m_9236_().m_46467_());
        // Reports at most one source, because the state holds a single level per enchantment for
        // each entity.
        if (level > 0) sources.add(new EffectSource("virtual", enchantmentId.toString(), "temporary_or_effect,level=" + level));
        return sources;
    }
}
