// Stand-in for net.minecraftforge.event.entity.EntityAttributeModificationEvent (mod bus): adds
// attributes, with base values, to entity types.
package net.minecraftforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeModificationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, Map<Attribute, Double>> added = new LinkedHashMap<>();

    /** Host: the loader posts one and then reads getAdded(type). */
    public EntityAttributeModificationEvent() {
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute, double value) {
        added.computeIfAbsent(entityType, t -> new LinkedHashMap<>()).put(attribute, value);
    }

    /** Adds the attribute with its default value (m_22082_ getDefaultValue). */
    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        add(entityType, attribute, attribute.m_22082_());
    }

    public List<EntityType<? extends LivingEntity>> getTypes() {
        return List.copyOf(added.keySet());
    }

    /** Host: attribute → base value added for this entity type. */
    public Map<Attribute, Double> getAdded(EntityType<?> entityType) {
        Map<Attribute, Double> map = added.get(entityType);
        return map == null ? Map.of() : Collections.unmodifiableMap(map);
    }
}
