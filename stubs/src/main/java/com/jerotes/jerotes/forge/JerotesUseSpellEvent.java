// Stand-in for Jerotes' spell-use event (com.jerotes.jerotes.forge.JerotesUseSpellEvent): only its caster is read.
package com.jerotes.jerotes.forge;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public class JerotesUseSpellEvent extends Event {
    private final LivingEntity caster;

    public JerotesUseSpellEvent(LivingEntity caster) {
        this.caster = caster;
    }

    public LivingEntity getCaster() { return caster; }
}
