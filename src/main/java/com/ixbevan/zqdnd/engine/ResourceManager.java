/*
 * Decides whether a rule may fire and spends its costs. canConsume checks, in order, a running
 * cooldown, the built-in reaction charge, the minimum interval since the last trigger, and then
 * every "resource." module in the rule's module order, and consume applies the matching costs in
 * the same order without checking again, so callers need to ask canConsume first. Module ids go
 * through canonical, so short aliases count as their full ids. The remaining helpers add kill,
 * sacrifice, counter and reaction resources to a player's runtime for a given rule.
 */
package com.ixbevan.zqdnd.engine;

import com.ixbevan.zqdnd.Rule;
import com.ixbevan.zqdnd.engine.module.ResourceModule;

public final class ResourceManager {
    private ResourceManager() {
    }

    public static boolean canConsume(RuleContext ctx) {
        Rule rule = ctx.rule();
        RuleRuntime state = ctx.runtime();
        long now = ctx.level().m_46467_();
        if (has(rule, "trigger.cooldown") && state.getCooldownRemaining() > 0L) {
            return false;
        }
        // The built-in reaction spend (see consume) needs a reaction left.
        if (has(rule, "trigger.reaction") && !has(rule, "resource.reaction") && state.getReactionCount() <= 0) {
            return false;
        }
        long interval = effectiveInterval(ctx);
        // A last trigger tick below 0 means none has been recorded. With an interval of 40, a last
        // trigger at 100 and now at 130, only 30 ticks have passed, so the rule is blocked.
        if (interval > 0L && state.getLastTriggerTick() >= 0L && now - state.getLastTriggerTick() < interval) {
            return false;
        }
        for (int i = 0; i < rule.moduleOrder.size(); i++) {
            String id = canonical(rule.moduleOrder.get(i));
            if (!id.startsWith("resource.")) {
                continue;
            }
            ResourceModule module = ModuleExecutors.RESOURCES.get(id);
            if (module != null && !module.canConsume(ctx, new ModuleParams(rule, id, ctx, i))) {
                return false;
            }
        }
        return true;
    }

    public static void consume(RuleContext ctx) {
        Rule rule = ctx.rule();
        RuleRuntime state = ctx.runtime();
        long now = ctx.level().m_46467_();
        if (has(rule, "trigger.cooldown")) {
            ModuleParams params = new ModuleParams(rule, "trigger.cooldown", ctx);
            // The cooldown defaults to 20 ticks and is shortened by swift through effectiveTime.
            state.setCooldownRemaining(effectiveTime(ctx, params.timeTicks("duration", 20)));
        }
        if (has(rule, "modifier.interval")) {
            state.setLastTriggerTick(now);
        }
        if (has(rule, "trigger.reaction") && !has(rule, "resource.reaction")) {
            // Reaction count never goes below 0; recovery is scheduled 120 ticks out, also
            // shortened by swift.
            state.setReactionCount(Math.max(0, state.getReactionCount() - 1));
            state.setReactionRecoverAt(now + effectiveTime(ctx, 120));
        }
        for (int i = 0; i < rule.moduleOrder.size(); i++) {
            String id = canonical(rule.moduleOrder.get(i));
            if (!id.startsWith("resource.")) {
                continue;
            }
            ResourceModule module = ModuleExecutors.RESOURCES.get(id);
            if (module != null) {
                module.consume(ctx, new ModuleParams(rule, id, ctx, i));
            }
        }
    }

    public static void recordKill(PlayerRuleState state, String ruleId, long tick) {
        state.getOrCreate(ruleId).addKillEvent(tick);
    }

    public static void recordSacrifice(PlayerRuleState state, String ruleId, long tick) {
        state.getOrCreate(ruleId).addSacrificeEvent(tick);
    }

    /**
     * The counter window starts at the first positive addition and is not moved by later ones
     * while the start stays at or above 0.
     */
    public static void addResourceCounter(PlayerRuleState state, String ruleId, long tick, int amount) {
        if (amount <= 0) {
            return;
        }
        RuleRuntime runtime = state.getOrCreate(ruleId);
        runtime.setResourceCounter(runtime.getResourceCounter() + amount);
        if (runtime.getResourceCounterWindowStart() < 0L) {
            runtime.setResourceCounterWindowStart(tick);
        }
    }

    public static void recordCounter(PlayerRuleState state, String ruleId, long tick) {
        addResourceCounter(state, ruleId, tick, 1);
    }

    public static void grantReaction(PlayerRuleState state, String ruleId, long tick, int amount) {
        if (amount <= 0) {
            return;
        }
        RuleRuntime runtime = state.getOrCreate(ruleId);
        runtime.setReactionCount(runtime.getReactionCount() + amount);
        // A recovery time already reached is cleared, since the granted reaction makes that
        // pending recovery moot.
        if (runtime.getReactionRecoverAt() >= 0L && tick >= runtime.getReactionRecoverAt()) {
            runtime.setReactionRecoverAt(-1L);
        }
    }

    public static long effectiveInterval(RuleContext ctx) {
        Rule rule = ctx.rule();
        if (!has(rule, "modifier.interval")) {
            return 0L;
        }
        ModuleParams params = new ModuleParams(rule, "modifier.interval", ctx);
        // Without an explicit duration parameter the rule's interval field is used, raised to at
        // least 1.
        int base = params.timeTicks("duration", Math.max(1, rule.interval));
        return effectiveTime(ctx, base);
    }

    /**
     * Divides by swift + 1 and never returns less than 1: swift 1 turns 20 ticks into 10, swift 3
     * turns 120 into 30, and 0 ticks becomes 1.
     */
    private static int effectiveTime(RuleContext ctx, int ticks) {
        return Math.max(1, ticks / Math.max(1, ctx.swift() + 1));
    }

    private static boolean has(Rule rule, String id) {
        return rule.moduleOrder.stream().anyMatch(value -> canonical(value).equals(id));
    }

    /**
     * Maps short aliases to full module ids and null to "", so has and the module loops match
     * either spelling.
     */
    private static String canonical(String id) {
        if (id == null) {
            return "";
        }
        if ("interval".equals(id)) {
            return "modifier.interval";
        }
        if ("qiqiao".equals(id)) {
            return "trigger.unequip";
        }
        if ("efficacy".equals(id)) {
            return "modifier.efficacy";
        }
        if ("swift".equals(id)) {
            return "modifier.swift";
        }
        return id;
    }
}
