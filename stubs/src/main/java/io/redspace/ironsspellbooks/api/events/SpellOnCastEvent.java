// Stand-in for Iron's Spells 'n Spellbooks' cast event (io.redspace.ironsspellbooks.api.events.SpellOnCastEvent).
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class SpellOnCastEvent extends PlayerEvent {
    private final String spellId;
    private final String schoolType;

    public SpellOnCastEvent(Player player, String spellId, String schoolType) {
        super(player);
        this.spellId = spellId;
        this.schoolType = schoolType;
    }

    public String getSpellId() { return spellId; }

    /**
     * A plain string here; Iron's Spells gives a SchoolType object.
     */
    public String getSchoolType() { return schoolType; }
}
