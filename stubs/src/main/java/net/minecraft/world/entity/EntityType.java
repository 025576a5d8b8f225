// Stand-in for net.minecraft.world.entity.EntityType: only what zq_dnd calls.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> f_20461_ = new EntityType<>(ItemEntity::new, 0.25F, 0.25F); // ITEM
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = new EntityType<>(null, 0.6F, 1.8F); // PLAYER
    public static final EntityType<Wolf> f_20499_ = new EntityType<>(Wolf::new, 0.6F, 0.85F); // WOLF
    public static final EntityType<Zombie> f_20501_ = new EntityType<>(Zombie::new, 0.6F, 1.95F); // ZOMBIE

    static {
        // Player.createAttributes / Wolf / Zombie defaults as vanilla
        f_20532_.setDefaultAttribute(Attributes.f_22281_, 1.0);
        // Only some of vanilla's default attribute values are set for these types, so any other
        // attribute starts at the attribute's own default.
        f_20532_.setDefaultAttribute(Attributes.f_22279_, 0.1);
        f_20499_.setDefaultAttribute(Attributes.f_22276_, 8.0);
        f_20499_.setDefaultAttribute(Attributes.f_22279_, 0.3);
        f_20499_.setDefaultAttribute(Attributes.f_22281_, 2.0);
        f_20501_.setDefaultAttribute(Attributes.f_22277_, 35.0);
        f_20501_.setDefaultAttribute(Attributes.f_22279_, 0.23);
        f_20501_.setDefaultAttribute(Attributes.f_22281_, 3.0);
        f_20501_.setDefaultAttribute(Attributes.f_22284_, 2.0);
    }

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final Map<Attribute, Double> defaultAttributes = new LinkedHashMap<>();
    private String descriptionId;

    // host: vanilla builds types through EntityType.Builder; factory null = cannot be created (player)
    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    // create
    public T m_20615_(Level level) {
        // Vanilla's create also returns null when the type's feature flags are not enabled in the
        // level; this stub has no such check.
        return factory == null ? null : factory.m_20721_(this, level);
    }

    // getWidth
    public float m_20678_() {
        return width;
    }

    // getHeight
    public float m_20679_() {
        return height;
    }

    // getDescriptionId: "entity.<ns>.<path>" of the registry key
    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(this);
            descriptionId = key == null ? "entity.unregistered" : "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    // builtInRegistryHolder: the holder of this type in BuiltInRegistries.ENTITY_TYPE
    public Holder.Reference<EntityType<?>> m_204041_() {
        ResourceKey<EntityType<?>> key = BuiltInRegistries.f_256780_.m_7854_(this)
                .orElseThrow(() -> new IllegalStateException("Unregistered entity type"));
        // Vanilla returns the holder the type creates when it is constructed; here it is looked up
        // in the registry, and an unregistered type throws.
        return BuiltInRegistries.f_256780_.m_203636_(key).orElseThrow();
    }

    // host: base value of an attribute for entities of this type (EntityAttributeModificationEvent.add lands here)
    public void setDefaultAttribute(Attribute attribute, double baseValue) {
        defaultAttributes.put(attribute, baseValue);
    }

    // host: the base values set for this type
    public Map<Attribute, Double> defaultAttributes() {
        return defaultAttributes;
    }

    // host: registry path (under "minecraft") → type, for B2's BuiltInRegistries.ENTITY_TYPE
    public static Map<String, EntityType<?>> vanilla() {
        Map<String, EntityType<?>> map = new LinkedHashMap<>();
        map.put("item", f_20461_);
        map.put("player", f_20532_);
        map.put("wolf", f_20499_);
        map.put("zombie", f_20501_);
        return map;
    }

    @Override
    public String toString() {
        return m_20675_();
    }

    public interface EntityFactory<T extends Entity> {
        // create
        T m_20721_(EntityType<T> type, Level level);
    }
}
