/*
 * Registers on the mod bus the two marker effects and, when the registry does not already hold
 * that id, a local antimatter effect under the abyssalcraft namespace. hasAntimatter resolves the
 * antimatter effect by id on first use and caches it, so later checks use the cached instance
 * whether the effect came from here or from another mod.
 */
package com.ixbevan.zqdnd.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "zq_dnd", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DndEffectRegistry {
    public static final ResourceLocation ANTIMATTER_ID = new ResourceLocation(
            "abyssalcraft", "antimatter");

    public static final ResourceLocation WANWU_GUIJI_ID = new ResourceLocation(
            "zq_dnd", "wanwu_guiji");

    public static final DndMarkerMobEffect WANWU_GUIJI_EFFECT =
            new DndMarkerMobEffect("effect.zq_dnd.wanwu_guiji");

    public static final ResourceLocation DESTRUCTION_IMMUNITY_ID = new ResourceLocation(
            "zq_dnd", "destruction_immunity");

    public static final DndMarkerMobEffect DESTRUCTION_IMMUNITY_EFFECT =
            new DndMarkerMobEffect("effect.zq_dnd.destruction_immunity");

    /**
     * Stays null until a lookup finds the effect, so a lookup made before registration is retried
     * on the next call.
     */
    private static volatile MobEffect antimatterEffect;

    public static boolean hasAntimatter(LivingEntity entity) {
        MobEffect effect = antimatterEffect;
        if (effect == null) {
            effect = ForgeRegistries.MOB_EFFECTS.getValue(ANTIMATTER_ID);
            antimatterEffect = effect;
        }
        return effect != null && entity.m_21023_(effect);
    }

    private DndEffectRegistry() {
    }

    @SubscribeEvent
    public static void registerMobEffects(RegisterEvent event) {
        // RegisterEvent fires once per registry, so every registry other than mob effects is
        // ignored.
        if (!event.getRegistryKey().equals(ForgeRegistries.Keys.MOB_EFFECTS)) {
            return;
        }
        event.register(ForgeRegistries.Keys.MOB_EFFECTS, helper -> {
            // Each containsKey check skips an id already present, for example antimatter supplied
            // by its own mod, so only missing effects are added and no id is registered twice.
            if (!ForgeRegistries.MOB_EFFECTS.containsKey(ANTIMATTER_ID)) {
                helper.register(ANTIMATTER_ID, new AntimatterMobEffect());
            }
            if (!ForgeRegistries.MOB_EFFECTS.containsKey(WANWU_GUIJI_ID)) {
                helper.register(WANWU_GUIJI_ID, WANWU_GUIJI_EFFECT);
            }
            if (!ForgeRegistries.MOB_EFFECTS.containsKey(DESTRUCTION_IMMUNITY_ID)) {
                helper.register(DESTRUCTION_IMMUNITY_ID, DESTRUCTION_IMMUNITY_EFFECT);
            }
        });
    }
}
