// Stand-in for EBWizardry's cast events (com.binaris.wizardry.api.content.event.SpellCastEvent), posted on
// its own WizardryEventBus, not on Forge's.
package com.binaris.wizardry.api.content.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class SpellCastEvent {
    private final LivingEntity caster;
    private final Spell spell;

    public SpellCastEvent(LivingEntity caster, Spell spell) {
        this.caster = caster;
        this.spell = spell;
    }

    public LivingEntity getCaster() { return caster; }

    public Spell getSpell() { return spell; }

    /** Posted after the spell was cast. */
    public static class Post extends SpellCastEvent {
        public Post(LivingEntity caster, Spell spell) {
            super(caster, spell);
        }
    }

    /** The spell cast: its location (id) and element (the school zq_dnd reads). */
    public static class Spell {
        private final ResourceLocation location;
        private final String element;

        public Spell(ResourceLocation location, String element) {
            this.location = location;
            this.element = element;
        }

        public ResourceLocation getLocation() { return location; }

        public String getElement() { return element; }
    }
}
