// Stand-in for net.minecraft.world.effect.MobEffectCategory: only what zq_dnd calls.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
