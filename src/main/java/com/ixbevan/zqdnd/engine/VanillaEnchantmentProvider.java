/*
 * Answers enchantment queries from the enchantments on every stack returned by the entity's
 * m_20158_. A stack's enchantment is counted only when it is the same object as the registry entry
 * for the given id. The level query sums one total over all stacks; the source list reports each
 * matching stack separately.
 */
package com.ixbevan.zqdnd.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class VanillaEnchantmentProvider implements EnchantmentProvider {
    /**
     * A minLevel below 1 is raised to 1, so asking for level 0 still needs the enchantment to be
     * present.
     */
    @Override
    public boolean hasEnchantment(LivingEntity entity, ResourceLocation enchantmentId, int minLevel) {
        return getEnchantmentLevel(entity, enchantmentId) >= Math.max(1, minLevel);
    }

    @Override
    public int getEnchantmentLevel(LivingEntity entity, ResourceLocation enchantmentId) {
        if (entity == null || enchantmentId == null) {
            return 0;
        }
        Enchantment enchantment = BuiltInRegistries.f_256876_.m_7745_(enchantmentId);
        if (enchantment == null) {
            return 0;
        }
        int level = 0;
        // Levels add up across stacks: level 2 on one stack and level 3 on another report 5. A
        // negative stored level counts as 0.
        for (ItemStack stack : entity.m_20158_()) {
            if (stack.m_41619_()) {
                continue;
            }
            for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(stack).entrySet()) {
                if (entry.getKey() == enchantment) {
                    level += Math.max(0, entry.getValue());
                }
            }
        }
        return level;
    }

    @Override
    public List<EffectSource> getEnchantmentSources(LivingEntity entity, ResourceLocation enchantmentId) {
        List<EffectSource> sources = new ArrayList<>();
        if (entity == null || enchantmentId == null) {
            return sources;
        }
        Enchantment enchantment = BuiltInRegistries.f_256876_.m_7745_(enchantmentId);
        if (enchantment == null) {
            return sources;
        }
        // The slot counter also advances for empty stacks, so it is the stack's position in the
        // iteration, not its rank among enchanted stacks. A level-3 match on the third stack is
        // described as slot=2,level=3.
        int slot = 0;
        for (ItemStack stack : entity.m_20158_()) {
            if (stack.m_41619_()) {
                slot++;
                continue;
            }
            int level = 0;
            for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(stack).entrySet()) {
                if (entry.getKey() == enchantment) {
                    level += Math.max(0, entry.getValue());
                }
            }
            if (level > 0) {
                sources.add(new EffectSource("vanilla_item", enchantmentId.toString(), "slot=" + slot + ",level=" + level));
            }
            slot++;
        }
        return sources;
    }
}
