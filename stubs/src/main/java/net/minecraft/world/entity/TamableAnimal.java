// Stand-in for net.minecraft.world.entity.TamableAnimal: only what zq_dnd calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal implements OwnableEntity {
    private UUID ownerUUID;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    // getOwnerUUID
    @Override
    public UUID m_21805_() {
        return ownerUUID;
    }

    // setOwnerUUID
    public void m_21816_(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    // isTame
    public boolean m_21824_() {
        return tame;
    }

    // setTame
    public void m_7105_(boolean tame) {
        this.tame = tame;
    }

    // isAlliedTo: a tame animal is allied to its owner and the owner's allies
    @Override
    public boolean m_7307_(Entity entity) {
        if (m_21824_()) {
            LivingEntity owner = m_269323_();
            if (entity == owner) return true;
            if (owner != null) return owner.m_7307_(entity);
        }
        return super.m_7307_(entity);
    }

    // readAdditionalSaveData: Owner and tame flag
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            m_21816_(tag.m_128342_("Owner"));
            m_7105_(true);
        }
    }
}
