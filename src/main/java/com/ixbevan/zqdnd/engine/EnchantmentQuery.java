/*
 * Static entry point that routes each enchantment query to one shared composite of the vanilla and
 * virtual providers, so callers get summed levels and combined sources.
 */
package com.ixbevan.zqdnd.engine;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** 附魔查询入口，组合原版附魔与虚拟附魔数据源。 */
public final class EnchantmentQuery {
    /**
     * Created once when the class loads; in sources(), vanilla sources are listed before virtual
     * ones.
     */
    private static final EnchantmentProvider PROVIDER = new CompositeEnchantmentProvider(List.of(
            new VanillaEnchantmentProvider(),
            new VirtualEnchantmentProvider()
    ));

    private EnchantmentQuery() {
    }

    public static boolean has(LivingEntity entity, ResourceLocation enchantmentId, int minimumLevel) {
        return PROVIDER.hasEnchantment(entity, enchantmentId, minimumLevel);
    }

    public static int level(LivingEntity entity, ResourceLocation enchantmentId) {
        return PROVIDER.getEnchantmentLevel(entity, enchantmentId);
    }

    public static List<EffectSource> sources(LivingEntity entity, ResourceLocation enchantmentId) {
        return PROVIDER.getEnchantmentSources(entity, enchantmentId);
    }
}
