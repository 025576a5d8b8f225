// Stand-in for net.minecraft.world.entity.OwnableEntity: only what zq_dnd calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    // getOwnerUUID
    UUID m_21805_();

    // level
    net.minecraft.world.level.Level m_9236_();

    // getOwner: the player of this entity's level with the owner UUID
    default LivingEntity m_269323_() {
        UUID id = m_21805_();
        net.minecraft.world.level.Level level = m_9236_();
        if (id == null || level == null) return null;
        for (net.minecraft.world.entity.player.Player player : level.m_6907_()) {
            if (id.equals(player.m_20148_())) return player;
        }
        return null;
    }
}
