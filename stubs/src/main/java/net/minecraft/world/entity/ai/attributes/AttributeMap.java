// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeMap: only what zq_dnd and the stand-in call.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

// Unlike vanilla (fixed supplier per entity type), every attribute gets an instance on demand,
// starting at the base value set by the entity type (DefaultAttributes) or the attribute's default.
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<Attribute, Double> baseValues;

    // host: baseValues are the entity type's defaults (absent attribute: its own default)
    public AttributeMap(Map<Attribute, Double> baseValues) {
        this.baseValues = baseValues;
    }

    // getInstance
    public AttributeInstance m_22146_(Attribute attribute) {
        if (attribute == null) return null;
        return attributes.computeIfAbsent(attribute, a -> {
            AttributeInstance instance = new AttributeInstance(a, i -> { });
            Double base = baseValues.get(a);
            if (base != null) instance.m_22100_(base);
            return instance;
        });
    }
}
