// Stand-in for net.minecraft.world.entity.player.Abilities: only what zq_dnd calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35935_; // flying
}
