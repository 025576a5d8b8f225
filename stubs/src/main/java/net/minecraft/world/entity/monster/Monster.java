// Stand-in for net.minecraft.world.entity.monster.Monster: only what zq_dnd calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Extends Mob directly, while vanilla Monster extends PathfinderMob and implements Enemy.
 */
public abstract class Monster extends net.minecraft.world.entity.Mob {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
