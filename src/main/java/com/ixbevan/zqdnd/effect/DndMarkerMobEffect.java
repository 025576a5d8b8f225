package com.ixbevan.zqdnd.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * A marker effect: having it is all that counts, it does nothing on tick.
 */
public final class DndMarkerMobEffect extends MobEffect {
    private final String descriptionId;

    public DndMarkerMobEffect(String descriptionId) {
        super(MobEffectCategory.NEUTRAL, 0x8A7CFF);
        this.descriptionId = descriptionId;
    }

    @Override
    public String m_19481_() {
        return this.descriptionId;
    }
}
