// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeModifier: only what zq_dnd calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    // getId
    public UUID m_22209_() {
        return id;
    }

    // getOperation
    public Operation m_22217_() {
        return operation;
    }

    // getAmount
    public double m_22218_() {
        return amount;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof AttributeModifier other && id.equals(other.id));
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + name + "', id=" + id + "}";
    }

    public enum Operation {
        ADDITION(0),
        MULTIPLY_BASE(1),
        MULTIPLY_TOTAL(2);

        /**
         * Vanilla exposes this number through toValue and maps it back with fromValue; this stub
         * has neither.
         */
        private final int value;

        Operation(int value) {
            this.value = value;
        }
    }
}
