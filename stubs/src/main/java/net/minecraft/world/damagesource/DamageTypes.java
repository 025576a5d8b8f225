// Stand-in for net.minecraft.world.damagesource.DamageTypes: only what the stand-in calls.
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Fixed registry keys for the damage types used, each under the minecraft namespace.
 */
public interface DamageTypes {
    ResourceKey<DamageType> f_268631_ = key("in_fire"); // IN_FIRE
    ResourceKey<DamageType> f_268468_ = key("on_fire"); // ON_FIRE
    ResourceKey<DamageType> f_268546_ = key("lava"); // LAVA
    ResourceKey<DamageType> f_268722_ = key("drown"); // DROWN
    ResourceKey<DamageType> f_268671_ = key("fall"); // FALL
    ResourceKey<DamageType> f_268724_ = key("out_of_world"); // FELL_OUT_OF_WORLD
    ResourceKey<DamageType> f_268433_ = key("generic"); // GENERIC
    ResourceKey<DamageType> f_268515_ = key("magic"); // MAGIC
    ResourceKey<DamageType> f_268493_ = key("wither"); // WITHER
    ResourceKey<DamageType> f_268566_ = key("mob_attack"); // MOB_ATTACK
    ResourceKey<DamageType> f_268464_ = key("player_attack"); // PLAYER_ATTACK
    ResourceKey<DamageType> f_268739_ = key("arrow"); // ARROW
    ResourceKey<DamageType> f_268530_ = key("indirect_magic"); // INDIRECT_MAGIC
    ResourceKey<DamageType> f_268448_ = key("player_explosion"); // PLAYER_EXPLOSION
    ResourceKey<DamageType> f_268565_ = key("explosion"); // EXPLOSION

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", path));
    }

    // host: the vanilla damage types (key → value, msgId and exhaustion as vanilla's bootstrap),
    // for B2's damage type registry
    static Map<ResourceKey<DamageType>, DamageType> vanilla() {
        // Holds only these fifteen types and keeps only msgId and exhaustion, whereas vanilla's
        // bootstrap registers every type with scaling, effects and death-message type too.
        Map<ResourceKey<DamageType>, DamageType> map = new LinkedHashMap<>();
        map.put(f_268631_, new DamageType("inFire", 0.1F));
        map.put(f_268468_, new DamageType("onFire", 0.0F));
        map.put(f_268546_, new DamageType("lava", 0.1F));
        map.put(f_268722_, new DamageType("drown", 0.0F));
        map.put(f_268671_, new DamageType("fall", 0.0F));
        map.put(f_268724_, new DamageType("outOfWorld", 0.0F));
        map.put(f_268433_, new DamageType("generic", 0.0F));
        map.put(f_268515_, new DamageType("magic", 0.0F));
        map.put(f_268493_, new DamageType("wither", 0.0F));
        map.put(f_268566_, new DamageType("mob", 0.1F));
        map.put(f_268464_, new DamageType("player", 0.1F));
        map.put(f_268739_, new DamageType("arrow", 0.1F));
        map.put(f_268530_, new DamageType("indirectMagic", 0.0F));
        map.put(f_268448_, new DamageType("explosion.player", 0.1F));
        map.put(f_268565_, new DamageType("explosion", 0.1F));
        return map;
    }
}
