// Stand-in for net.minecraft.world.entity.MobType: only what zq_dnd calls.
package net.minecraft.world.entity;

public class MobType {
    public static final MobType f_21640_ = new MobType(); // UNDEFINED
    public static final MobType f_21641_ = new MobType(); // UNDEAD
    public static final MobType f_21642_ = new MobType(); // ARTHROPOD
}
