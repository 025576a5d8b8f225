/*
 * Three concurrent maps keyed by rule id hold the latest plan object, trigger hook and effect
 * hook. Each register call overwrites any earlier entry for the same id. Dispatch looks up the
 * hook and passes it the rule context; a missing hook is a no-op.
 */
package com.ixbevan.zqdnd.engine;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Hook entry points for KubeJS scripts.
 *
 * Stores generated rule plans by rule id and dispatches registered
 * trigger and effect hooks.
 */
public final class ZqDndExt {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<String, Object> PLANS = new ConcurrentHashMap<>();
    private static final Map<String, Consumer<Object>> TRIGGER = new ConcurrentHashMap<>();
    private static final Map<String, Consumer<Object>> EFFECT = new ConcurrentHashMap<>();

    private ZqDndExt() {
    }

    public static void registerRulePlan(String ruleId, Object modules) {
        // Null or blank rule ids are ignored here, while the hook registrars only reject null.
        if (ruleId == null || ruleId.isBlank()) return;
        PLANS.put(ruleId, modules);
    }

    public static Object getRulePlan(String ruleId) {
        return ruleId == null ? null : PLANS.get(ruleId);
    }

    public static void registerTrigger(String ruleId, Consumer<Object> hook) {
        if (ruleId == null || hook == null) return;
        TRIGGER.put(ruleId, hook);
    }

    public static void registerEffect(String ruleId, Consumer<Object> hook) {
        if (ruleId == null || hook == null) return;
        EFFECT.put(ruleId, hook);
    }

    public static void dispatchTrigger(String ruleId, RuleContext context) {
        Consumer<Object> hook = TRIGGER.get(ruleId);
        if (hook == null) return;
        // Catching Throwable keeps any script failure, Errors included, from propagating to the
        // caller; it is logged with the rule id instead.
        try {
            hook.accept(context);
        }
        catch (Throwable throwable) {
            LOGGER.warn("ZQ DND KubeJS trigger hook failed: {}", ruleId, throwable);
        }
    }

    public static void dispatchEffect(String ruleId, RuleContext context) {
        Consumer<Object> hook = EFFECT.get(ruleId);
        if (hook == null) return;
        // Effect hooks get the same isolation: failures are logged with the rule id and swallowed.
        try {
            hook.accept(context);
        }
        catch (Throwable throwable) {
            LOGGER.warn("ZQ DND KubeJS effect hook failed: {}", ruleId, throwable);
        }
    }

    /**
     * Only records the module plan under the rule id; the context is unused and the result is
     * always false.
     */
    public static boolean onGeneratedTrigger(String ruleId, Object context, Object modules) {
        registerRulePlan(ruleId, modules);
        return false;
    }

    /**
     * Behaves like onGeneratedTrigger, for effect callbacks.
     */
    public static boolean onGeneratedEffect(String ruleId, Object context, Object modules) {
        registerRulePlan(ruleId, modules);
        return false;
    }
}
