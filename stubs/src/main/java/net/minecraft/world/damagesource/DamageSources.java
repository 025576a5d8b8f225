// Stand-in for net.minecraft.world.damagesource.DamageSources: only what zq_dnd calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Turns damage-type keys into sources through the damage-type registry.
 */
public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        this.damageTypes = registryAccess.m_175515_(Registries.f_268580_);
    }

    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return damageTypes.m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing damage type " + key));
    }

    // source
    private DamageSource m_269079_(ResourceKey<DamageType> key) {
        return new DamageSource(holder(key));
    }

    // source(key, entity)
    private DamageSource m_269298_(ResourceKey<DamageType> key, Entity entity) {
        return new DamageSource(holder(key), entity);
    }

    // onFire
    public DamageSource m_269549_() {
        // Makes a new source on each call, whereas vanilla builds its fixed sources once in the
        // constructor and returns that same object.
        return m_269079_(DamageTypes.f_268468_);
    }

    // fellOutOfWorld
    public DamageSource m_269341_() {
        return m_269079_(DamageTypes.f_268724_);
    }

    // generic
    public DamageSource m_269264_() {
        return m_269079_(DamageTypes.f_268433_);
    }

    // magic
    public DamageSource m_269425_() {
        return m_269079_(DamageTypes.f_268515_);
    }

    // wither
    public DamageSource m_269251_() {
        return m_269079_(DamageTypes.f_268493_);
    }

    // mobAttack
    public DamageSource m_269333_(LivingEntity mob) {
        return m_269298_(DamageTypes.f_268566_, mob);
    }

    // playerAttack
    public DamageSource m_269075_(Player player) {
        return m_269298_(DamageTypes.f_268464_, player);
    }
}
