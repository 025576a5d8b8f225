// Stand-in for net.minecraft.core.registries.Registries: the registry keys the code reads.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class Registries {
    public static final ResourceKey<Registry<Item>> f_256913_ = create("item"); // ITEM
    public static final ResourceKey<Registry<Block>> f_256747_ = create("block"); // BLOCK
    public static final ResourceKey<Registry<Attribute>> f_256728_ = create("attribute"); // ATTRIBUTE
    public static final ResourceKey<Registry<MobEffect>> f_256929_ = create("mob_effect"); // MOB_EFFECT
    public static final ResourceKey<Registry<Enchantment>> f_256762_ = create("enchantment"); // ENCHANTMENT
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = create("entity_type"); // ENTITY_TYPE
    public static final ResourceKey<Registry<SoundEvent>> f_256840_ = create("sound_event"); // SOUND_EVENT
    public static final ResourceKey<Registry<DamageType>> f_268580_ = create("damage_type"); // DAMAGE_TYPE
    public static final ResourceKey<Registry<Level>> f_256858_ = create("dimension"); // DIMENSION

    private static <T> ResourceKey<Registry<T>> create(String name) {
        return ResourceKey.m_135788_(new ResourceLocation("minecraft", name)); // createRegistryKey
    }

    private Registries() {}
}
