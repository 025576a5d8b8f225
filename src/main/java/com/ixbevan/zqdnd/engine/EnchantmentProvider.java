/*
 * Contract for an enchantment data source: a level threshold check, the level itself, and the
 * sources that contribute to that level.
 */
package com.ixbevan.zqdnd.engine;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * 附魔判断的统一数据源。
 */
public interface EnchantmentProvider {
    boolean hasEnchantment(LivingEntity entity, ResourceLocation enchantmentId, int minimumLevel);

    int getEnchantmentLevel(LivingEntity entity, ResourceLocation enchantmentId);

    List<EffectSource> getEnchantmentSources(LivingEntity entity, ResourceLocation enchantmentId);
}
