/*
 * Merges several enchantment providers into one. Levels are summed across providers, and source
 * lists are concatenated in the order the providers were given.
 */
package com.ixbevan.zqdnd.engine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** 复合附魔数据源：累加各数据源的附魔等级并合并其来源。 */
public final class CompositeEnchantmentProvider implements EnchantmentProvider {
    private final List<EnchantmentProvider> providers;

    /**
     * A null list gives no providers, so every level is 0. List.copyOf copies the list, so later
     * changes to the caller's list have no effect.
     */
    public CompositeEnchantmentProvider(List<EnchantmentProvider> providers) {
        this.providers = List.copyOf(providers == null ? List.of() : providers);
    }

    @Override
    public boolean hasEnchantment(LivingEntity entity, ResourceLocation enchantmentId, int minimumLevel) {
        // Levels below 1 are raised to 1, so minimumLevel 0 still requires the enchantment. For
        // example, levels 2 and 1 from two providers total 3 and pass a minimum of 3.
        return getEnchantmentLevel(entity, enchantmentId) >= Math.max(1, minimumLevel);
    }

    @Override
    public int getEnchantmentLevel(LivingEntity entity, ResourceLocation enchantmentId) {
        int total = 0;
        for (EnchantmentProvider provider : providers) {
            // Negative levels from a provider count as 0, so they cannot cancel another provider's
            // level.
            total += Math.max(0, provider.getEnchantmentLevel(entity, enchantmentId));
        }
        return total;
    }

    @Override
    public List<EffectSource> getEnchantmentSources(LivingEntity entity, ResourceLocation enchantmentId) {
        // Builds a fresh list on each call; duplicate sources from different providers are kept.
        List<EffectSource> result = new ArrayList<>();
        for (EnchantmentProvider provider : providers) {
            result.addAll(provider.getEnchantmentSources(entity, enchantmentId));
        }
        return result;
    }
}
