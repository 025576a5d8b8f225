// Stand-in for Eidolon's cast events (elucent.eidolon.api.spells.SpellCastEvent and its Post phase).
package elucent.eidolon.api.spells;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class SpellCastEvent extends Event {
    private final Player player;
    private final Spell spell;

    public SpellCastEvent(Player player, Spell spell) {
        this.player = player;
        this.spell = spell;
    }

    public Player getPlayer() { return player; }

    public Spell getSpell() { return spell; }

    /** Posted after the spell was cast. */
    public static class Post extends SpellCastEvent {
        public Post(Player player, Spell spell) {
            super(player, spell);
        }
    }

    /** The spell cast: its registry name and type (the school zq_dnd reads). */
    public static class Spell {
        private final ResourceLocation registryName;
        private final String type;

        public Spell(ResourceLocation registryName, String type) {
            this.registryName = registryName;
            this.type = type;
        }

        public ResourceLocation getRegistryName() { return registryName; }

        public String getType() { return type; }
    }
}
