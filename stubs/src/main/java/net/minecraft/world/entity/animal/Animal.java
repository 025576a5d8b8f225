// Stand-in for net.minecraft.world.entity.animal.Animal: only what zq_dnd calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Extends Mob directly, while vanilla Animal extends AgeableMob.
 */
public abstract class Animal extends net.minecraft.world.entity.Mob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }
}
