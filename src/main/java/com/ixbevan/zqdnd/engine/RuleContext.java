/*
 * Carries everything one rule firing needs: the player, level, rule, its runtime, the triggering
 * event and the entities involved, plus three variable maps that modules read and fill while the
 * rule runs. The constructor seeds entity variables for the event's target and attacker and, for
 * hurt events, a text variable naming the damage type. Numeric lookups and expressions go through
 * VariableResolver and ExpressionEvaluator, and efficacyMultiplier and swift read the rule's first
 * matching modifier module, falling back to the rule's own fields.
 */
package com.ixbevan.zqdnd.engine;

import com.ixbevan.zqdnd.Rule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class RuleContext {
    private final ServerPlayer player;
    private final Level level;
    private final Rule rule;
    private final RuleRuntime runtime;
    private final Object event;
    private final String triggerId;
    private final Entity attacker;
    private final Entity primaryTarget;
    private final Map<String, Double> variables = new LinkedHashMap<>();
    private final Map<String, Entity> entityVariables = new LinkedHashMap<>();
    private final Map<String, String> textVariables = new LinkedHashMap<>();
    private List<Entity> targets = new ArrayList<>();

    public RuleContext(
            ServerPlayer player,
            Level level,
            Rule rule,
            RuleRuntime runtime,
            Object event,
            String triggerId,
            Entity attacker,
            Entity primaryTarget) {
        this.player = player;
        this.level = level;
        this.rule = rule;
        this.runtime = runtime;
        this.event = event;
        this.triggerId = triggerId;
        this.attacker = attacker;
        this.primaryTarget = primaryTarget;
        if (primaryTarget != null) {
            entityVariables.put("event_target", primaryTarget);
        }
        if (attacker != null) {
            entityVariables.put("event_attacker", attacker);
        }
        // Uses rawEvent so a hurt event wrapped in a critical-hit invocation still sets the damage
        // type; the registry key name is used when present, otherwise the source's own id.
        if (rawEvent() instanceof LivingHurtEvent hurt) {
            String damageType = hurt.getSource().m_269150_().m_203543_()
                    .map(key -> key.m_135782_().toString())
                    .orElse(hurt.getSource().m_19385_());
            textVariables.put("event_damage_type", damageType);
        }
    }

    public ServerPlayer player() {
        return player;
    }

    public Level level() {
        return level;
    }

    public Rule rule() {
        return rule;
    }

    public RuleRuntime runtime() {
        return runtime;
    }

    public Object event() {
        return event;
    }

    /**
     * Unwraps a critical-hit invocation to its source event; any other event is returned as is.
     */
    public Object rawEvent() {
        return event instanceof NativeTriggerBridge.CriticalHitInvocation invocation ? invocation.sourceEvent() : event;
    }

    public String triggerId() {
        return triggerId;
    }

    public Entity attacker() {
        return attacker;
    }

    public Entity primaryTarget() {
        return primaryTarget;
    }

    /**
     * Returns the live list, so callers can add to it in place; setTargets swaps in a fresh copy
     * instead.
     */
    public List<Entity> targets() {
        return targets;
    }

    public void setTargets(List<Entity> value) {
        // A null list becomes an empty one and other lists are copied, so later changes to the
        // argument do not reach this context.
        targets = value == null ? new ArrayList<>() : new ArrayList<>(value);
    }

    public Map<String, Double> variables() {
        return variables;
    }

    /**
     * Resolution goes through VariableResolver with this context rather than reading the variables
     * map directly.
     */
    public double variable(String id) {
        return VariableResolver.value(this, id);
    }

    public Entity entityVariable(String id) {
        return entityVariables.get(id);
    }

    /**
     * Unknown names give "" rather than null.
     */
    public String textVariable(String id) {
        return textVariables.getOrDefault(id, "");
    }

    public Map<String, Entity> entityVariables() {
        return entityVariables;
    }

    public Map<String, String> textVariables() {
        return textVariables;
    }

    public double evaluate(String expression) {
        return ExpressionEvaluator.evaluate(expression, this::variable);
    }

    /**
     * Parameter 0 of the first efficacy module wins over the rule field; the result is never below
     * 1.0, so efficacy can only raise values.
     */
    public double efficacyMultiplier() {
        int moduleIndex = rule.firstModuleIndex("modifier.efficacy");
        if (moduleIndex >= 0) {
            return Math.max(1.0, new ModuleParams(rule, "modifier.efficacy", this, moduleIndex).number(0, rule.efficacy));
        }
        return Math.max(1.0, rule.efficacy);
    }

    /**
     * Never negative, which keeps the swift + 1 divisor in ResourceManager.effectiveTime at 1 or
     * more.
     */
    public int swift() {
        int moduleIndex = rule.firstModuleIndex("modifier.swift");
        if (moduleIndex >= 0) {
            return Math.max(0, new ModuleParams(rule, "modifier.swift", this, moduleIndex).integer(0, rule.swift));
        }
        return Math.max(0, rule.swift);
    }
}
