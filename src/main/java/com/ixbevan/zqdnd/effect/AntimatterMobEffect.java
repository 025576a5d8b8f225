package com.ixbevan.zqdnd.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Stands in for abyssalcraft:antimatter when that mod is absent, so the antimatter floor in
 * DndEffectHooks can be reached. It has no tick logic of its own.
 */
public final class AntimatterMobEffect extends MobEffect {
    public AntimatterMobEffect() {
        super(MobEffectCategory.HARMFUL, 0x2B1B3F);
    }
}
