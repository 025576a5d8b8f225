// Stand-in for Goety's cast event (com.Polarice3.Goety.common.events.spell.CastMagicEvent): a living caster cast a spell.
package com.Polarice3.Goety.common.events.spell;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;

public class CastMagicEvent extends LivingEvent {
    private final Spell spell;

    public CastMagicEvent(LivingEntity caster, Spell spell) {
        super(caster);
        this.spell = spell;
    }

    public Spell getSpell() { return spell; }

    /** The spell cast: its registry name and its spell type (the school zq_dnd reads). */
    public static class Spell {
        private final ResourceLocation registryName;
        private final String spellType;

        public Spell(ResourceLocation registryName, String spellType) {
            this.registryName = registryName;
            this.spellType = spellType;
        }

        public ResourceLocation getRegistryName() { return registryName; }

        public String getSpellType() { return spellType; }
    }
}
