// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeInstance: only what zq_dnd calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<AttributeModifier.Operation, Set<AttributeModifier>> byOperation = new EnumMap<>(AttributeModifier.Operation.class);
    private final Map<UUID, AttributeModifier> byId = new LinkedHashMap<>();
    private final Set<AttributeModifier> permanent = new HashSet<>();
    private double baseValue;
    private boolean dirty = true;
    private double cachedValue;
    private final Consumer<AttributeInstance> onDirty;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.m_22082_();
    }

    // getAttribute
    public Attribute m_22099_() {
        return attribute;
    }

    // getBaseValue
    public double m_22115_() {
        return baseValue;
    }

    // setBaseValue
    public void m_22100_(double value) {
        if (value != baseValue) {
            baseValue = value;
            setDirty();
        }
    }

    // getModifiers(operation)
    public Set<AttributeModifier> m_22116_(AttributeModifier.Operation operation) {
        return byOperation.computeIfAbsent(operation, o -> new LinkedHashSet<>());
    }

    // getModifiers
    public Set<AttributeModifier> m_22122_() {
        return Set.copyOf(byId.values());
    }

    // getModifier
    public AttributeModifier m_22111_(UUID id) {
        return byId.get(id);
    }

    private void addModifier(AttributeModifier modifier) {
        AttributeModifier existing = byId.putIfAbsent(modifier.m_22209_(), modifier);
        if (existing != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        m_22116_(modifier.m_22217_()).add(modifier);
        setDirty();
    }

    // addTransientModifier
    public void m_22118_(AttributeModifier modifier) {
        addModifier(modifier);
    }

    // addPermanentModifier
    public void m_22125_(AttributeModifier modifier) {
        addModifier(modifier);
        permanent.add(modifier);
    }

    // removeModifier(modifier)
    public void m_22130_(AttributeModifier modifier) {
        m_22116_(modifier.m_22217_()).remove(modifier);
        byId.remove(modifier.m_22209_());
        permanent.remove(modifier);
        setDirty();
    }

    // removeModifier(uuid)
    public void m_22120_(UUID id) {
        AttributeModifier modifier = m_22111_(id);
        if (modifier != null) m_22130_(modifier);
    }

    // getValue
    public double m_22135_() {
        if (dirty) {
            cachedValue = calculateValue();
            dirty = false;
        }
        return cachedValue;
    }

    private Collection<AttributeModifier> modifiersOrEmpty(AttributeModifier.Operation operation) {
        return byOperation.getOrDefault(operation, Set.of());
    }

    // calculateValue as vanilla: additions to base, then base multipliers, then total multipliers, then clamp
    private double calculateValue() {
        double base = m_22115_();
        for (AttributeModifier modifier : modifiersOrEmpty(AttributeModifier.Operation.ADDITION)) base += modifier.m_22218_();
        double value = base;
        for (AttributeModifier modifier : modifiersOrEmpty(AttributeModifier.Operation.MULTIPLY_BASE)) value += base * modifier.m_22218_();
        for (AttributeModifier modifier : modifiersOrEmpty(AttributeModifier.Operation.MULTIPLY_TOTAL)) value *= 1.0 + modifier.m_22218_();
        return attribute.m_6740_(value);
    }

    private void setDirty() {
        dirty = true;
        // Skips a null callback, while vanilla calls onDirty with no null check, so there a null
        // callback throws on the first change.
        if (onDirty != null) onDirty.accept(this);
    }
}
