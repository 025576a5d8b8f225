/*
 * Wraps an attribute map and changes its values in place, using the rule module named by
 * params.moduleId(). Reads go straight to the wrapped map. applyRule dispatches to one operation,
 * which takes attribute names and numbers from params and, for expressions and efficacy, from
 * context. Every operation reads a missing attribute as 0, and a blank attribute name makes the
 * operation do nothing.
 */
package com.ixbevan.zqdnd.engine;

import com.ixbevan.zqdnd.Rule;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * 属性值外化规则层。
 *
 * <p>该 Map 包装属性值，并按当前模块参数直接对属性应用新增、减少、倍率、转换、
 * 上下限、固定值和公式等规则。</p>
 */
public final class AttributeRuleValues extends AbstractMap<String, Double> {
    /**
     * The wrapped map; every rule writes into it directly, so whoever holds this map sees the
     * changes.
     */
    private final Map<String, Double> delegate;
    private final RuleContext context;
    private final ModuleParams params;

    public AttributeRuleValues(Map<String, Double> delegate, RuleContext context, ModuleParams params) {
        this.delegate = delegate;
        this.context = context;
        this.params = params;
    }

    /**
     * Because entrySet, get and put pass through, AbstractMap's other methods, such as size and
     * containsKey, also read the wrapped map. put must be overridden because AbstractMap's own put
     * throws UnsupportedOperationException.
     */
    @Override
    public Set<Entry<String, Double>> entrySet() {
        return this.delegate.entrySet();
    }

    @Override
    public Double put(String key, Double value) {
        return this.delegate.put(key, value);
    }

    @Override
    public Double get(Object key) {
        return this.delegate.get(key);
    }

    /**
     * Module ids not listed here leave the map unchanged. Subtract negates the value, so with the
     * default of 1.0 it lowers the attribute by 1. effect.attribute_add scales the value by the
     * context's efficacy multiplier, e.g. value 4 at multiplier 1.5 adds 6.
     */
    public void applyRule(Rule rule) {
        String moduleId = this.params.moduleId();
        switch (moduleId) {
            case "attribute_rule.add" -> add(this.params.text("attribute", this.params.text(0, "")), this.params.number("value", 1.0));
            case "attribute_rule.subtract" -> add(this.params.text("attribute", this.params.text(0, "")), -this.params.number("value", 1.0));
            case "attribute_rule.multiply" -> multiply(this.params.text("attribute", this.params.text(0, "")), this.params.number("value", 1.0));
            case "attribute_rule.divide" -> divide(this.params.text("attribute", this.params.text(0, "")), this.params.number("value", 1.0));
            case "attribute_rule.convert" -> convert();
            case "attribute_rule.minimum" -> minimum();
            case "attribute_rule.maximum" -> maximum();
            case "attribute_rule.clamp" -> clamp();
            case "attribute_rule.fixed", "attribute_rule.override" -> fixed();
            case "attribute_rule.expression" -> expression();
            case "effect.attribute_add" -> add(this.params.text("attribute", this.params.text(0, "")), this.params.number("value", 1.0) * this.context.efficacyMultiplier());
            default -> {
            }
        }
    }

    private void add(String attribute, double value) {
        if (attribute.isBlank()) {
            return;
        }
        this.delegate.put(attribute, this.delegate.getOrDefault(attribute, 0.0) + value);
    }

    /**
     * A missing attribute is read as 0, so multiplying it stores 0.
     */
    private void multiply(String attribute, double value) {
        if (attribute.isBlank()) {
            return;
        }
        this.delegate.put(attribute, this.delegate.getOrDefault(attribute, 0.0) * value);
    }

    /**
     * Divisors within 1e-12 of zero are skipped, which leaves the attribute as it was instead of
     * making it infinite.
     */
    private void divide(String attribute, double value) {
        if (attribute.isBlank() || Math.abs(value) <= 0.000000000001D) {
            return;
        }
        this.delegate.put(attribute, this.delegate.getOrDefault(attribute, 0.0) / value);
    }

    /**
     * Adds source × factor to target, e.g. source 10 with value 0.5 adds 5. Only the operation
     * "multiply" (any case) multiplies target by that product instead, and a missing target then
     * becomes 0.
     */
    private void convert() {
        String source = this.params.text("source", this.params.text(0, ""));
        String target = this.params.text("target", this.params.text(1, ""));
        if (source.isBlank() || target.isBlank()) {
            return;
        }
        double sourceValue = this.delegate.getOrDefault(source, 0.0);
        double converted = sourceValue * this.params.expression("value", 1.0);
        if ("multiply".equalsIgnoreCase(this.params.text("operation", "add"))) {
            this.delegate.put(target, this.delegate.getOrDefault(target, 0.0) * converted);
        } else {
            this.delegate.put(target, this.delegate.getOrDefault(target, 0.0) + converted);
        }
    }

    /**
     * Raises the attribute to at least value; with the default 0, a negative attribute becomes 0
     * and a positive one is untouched.
     */
    private void minimum() {
        String attribute = this.params.text("attribute", this.params.text(0, ""));
        if (attribute.isBlank()) {
            return;
        }
        double minimum = this.params.number("value", 0.0);
        this.delegate.put(attribute, Math.max(this.delegate.getOrDefault(attribute, 0.0), minimum));
    }

    /**
     * Lowers the attribute to at most value; the default 0 caps any positive attribute at 0.
     */
    private void maximum() {
        String attribute = this.params.text("attribute", this.params.text(0, ""));
        if (attribute.isBlank()) {
            return;
        }
        double maximum = this.params.number("value", 0.0);
        this.delegate.put(attribute, Math.min(this.delegate.getOrDefault(attribute, 0.0), maximum));
    }

    /**
     * The default range is 0 to 100. Bounds given in reverse, such as minimum 50 and maximum 10,
     * are swapped to 10..50 before clamping.
     */
    private void clamp() {
        String attribute = this.params.text("attribute", this.params.text(0, ""));
        if (attribute.isBlank()) {
            return;
        }
        double minimum = this.params.number("minimum", 0.0);
        double maximum = this.params.number("maximum", 100.0);
        if (minimum > maximum) {
            double temporary = minimum;
            minimum = maximum;
            maximum = temporary;
        }
        this.delegate.put(attribute, Math.max(minimum, Math.min(maximum, this.delegate.getOrDefault(attribute, 0.0))));
    }

    /**
     * Fixed and override share this path: the attribute is set to value, 0 by default, whatever it
     * held before.
     */
    private void fixed() {
        String attribute = this.params.text("attribute", this.params.text(0, ""));
        if (attribute.isBlank()) {
            return;
        }
        this.delegate.put(attribute, this.params.number("value", 0.0));
    }

    /**
     * Stores the context's evaluation of the expression parameter, falling back to text(1, "0").
     * The previous value is replaced, not combined.
     */
    private void expression() {
        String attribute = this.params.text("attribute", this.params.text(0, ""));
        if (attribute.isBlank()) {
            return;
        }
        this.delegate.put(attribute, this.context.evaluate(this.params.text("expression", this.params.text(1, "0"))));
    }
}
