/*
 * Runs after other damage listeners and caps the damage on a living entity that carries both the
 * wanwu_guiji marker and the antimatter effect but lacks destruction immunity, so no single hit
 * can take it below 2% of its maximum health.
 */
package com.ixbevan.zqdnd.effect;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "zq_dnd", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DndEffectHooks {
    private DndEffectHooks() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || !entity.m_6084_()) {
            return;
        }
        if (!entity.m_21023_(DndEffectRegistry.WANWU_GUIJI_EFFECT)) {
            return;
        }
        if (!DndEffectRegistry.hasAntimatter(entity)) {
            return;
        }
        if (entity.m_21023_(DndEffectRegistry.DESTRUCTION_IMMUNITY_EFFECT)) {
            return;
        }
        // With max health 40 the floor is 0.8; at health 5 a 10-point hit is cut to 4.2, leaving
        // 0.8, and at or below the floor the damage becomes 0.
        float minimumHealth = Math.max(0.0F, entity.m_21233_() * 0.02F);
        float currentHealth = entity.m_21223_();
        if (currentHealth <= minimumHealth) {
            event.setAmount(0.0F);
            return;
        }
        float allowed = currentHealth - minimumHealth;
        if (event.getAmount() > allowed) {
            event.setAmount(Math.max(0.0F, allowed));
        }
    }
}
