/*
 * Keeps static registries that map module IDs to their runtime implementations, split by kind into
 * trigger, condition, target, effect, resource and attribute-rule maps, plus a set of IDs marked
 * as implemented with no implementation object. The maps are filled in the static initializer,
 * which runs BuiltInModuleSet and then ModuleEnhancements the first time this class is
 * initialized. has checks the direct marks first, then every group map, and finally accepts
 * "variable."-prefixed IDs only when the variable is registered in VariableRegistry and also
 * appears on a fixed allow-list.
 */
package com.ixbevan.zqdnd.engine;

import com.ixbevan.zqdnd.VariableRegistry;
import com.ixbevan.zqdnd.engine.module.AttributeRuleModule;
import com.ixbevan.zqdnd.engine.module.ConditionModule;
import com.ixbevan.zqdnd.engine.module.EffectModule;
import com.ixbevan.zqdnd.engine.module.ResourceModule;
import com.ixbevan.zqdnd.engine.module.TargetModule;
import com.ixbevan.zqdnd.engine.module.TriggerModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 模块行为注册表。
 *
 * <p>按模块类型登记运行实现；注册 ID 与规则里写的模块 ID 必须一一对应。
 * 可通过 {@link #has(String)} 判断某个模块 ID 是否已有实现。
 *
 * <p>内置模块由 {@link BuiltInModuleSet} 注册，修饰符/特殊扩展由 {@link ModuleEnhancements} 注册。
 */
public final class ModuleExecutors {
    /** 触发模块实现。 */
    public static final Map<String, TriggerModule> TRIGGERS = new HashMap<>();
    /** 条件模块实现。 */
    public static final Map<String, ConditionModule> CONDITIONS = new HashMap<>();
    /** 目标解析模块实现。 */
    public static final Map<String, TargetModule> TARGETS = new HashMap<>();
    /** 效果模块实现。 */
    public static final Map<String, EffectModule> EFFECTS = new HashMap<>();
    /** 资源消耗/资源更新模块实现。 */
    public static final Map<String, ResourceModule> RESOURCES = new HashMap<>();
    /** 属性规则模块实现。 */
    public static final Map<String, AttributeRuleModule> ATTRIBUTE_RULES = new HashMap<>();
    /** 不在上述分组中、但已直接标记为已实现的模块。 */
    private static final Set<String> IMPLEMENTED_DIRECT = new HashSet<>();

    static {
        // 注册内置模块以及修饰符/特殊扩展。
        BuiltInModuleSet.register();
        // Runs after the built-in set, so anything it writes into the shared maps or marks is
        // written second.
        ModuleEnhancements.register();
    }

    /**
     * Only static members are used, so instances are never needed.
     */
    private ModuleExecutors() {}

    /**
     * 判断模块 ID 是否已有实现。
     *
     * <p>{@code variable.<id>} 形式的变量模块需要变量已在 {@link VariableRegistry} 中登记，
     * 且属于下面列出的受支持变量。
     */
    public static boolean has(String id) {
        // A null ID is never implemented; this also keeps the startsWith call below from being
        // reached with null.
        if (id == null) {
            return false;
        }
        // Direct marks such as "condition.and", added through support, are found here without any
        // group map holding them.
        if (IMPLEMENTED_DIRECT.contains(id)) {
            return true;
        }
        if (TRIGGERS.containsKey(id) || CONDITIONS.containsKey(id) || TARGETS.containsKey(id)
                || EFFECTS.containsKey(id) || RESOURCES.containsKey(id) || ATTRIBUTE_RULES.containsKey(id)) {
            return true;
        }
        // An ID found in no group and lacking the "variable." prefix is unimplemented.
        if (!id.startsWith("variable.")) {
            return false;
        }
        // For example, "variable.zq_health" becomes "zq_health".
        String variableId = id.substring("variable.".length());
        // Registration is required even for names on the allow-list below.
        if (VariableRegistry.get(variableId) == null) {
            return false;
        }
        // A registered variable outside this list, for example "variable.foo", still yields false.
        return switch (variableId) {
            case "zq_health", "zq_enchant", "zq_enchantevil", "zq_buff", "zq_buffevil",
                    "zq_bufflevel", "zq_bufflevelevil", "height", "lights", "delaytime", "charge",
                    "sacrifice", "kill", "zq_buff2", "zq_buffevil2",
                    "zq_bufflevel2", "zq_bufflevelevil2",
                    "zq_buff3", "zq_bufftag3", "zq_bufflevel3", "zq_buffleveltag3",
                    "event_damage", "event_target", "event_attacker",
                    "event_damage_type", "event_is_critical", "event_health_after",
                    "zq_enchant_level", "zq_enchantevil_level",
                    "zq_li_liang_mod", "zq_ti_zhi_mod", "zq_zhi_li_mod", "zq_min_jie_mod",
                    "zq_mei_li_mod", "zq_gan_zhi_mod" -> true;
            default -> false;
        };
    }

    /**
     * 将模块 ID 直接标记为已实现；null 会被忽略。
     */
    static void markImplemented(String id) {
        // Skipping null keeps null out of the set, so contains(null) in has never matches.
        if (id != null) {
            IMPLEMENTED_DIRECT.add(id);
        }
    }

    /**
     * 若模块 ID 属于已知的修饰符、特殊扩展或组合条件，则标记为已实现。
     */
    static void support(String id) {
        if (id == null) {
            return;
        }
        // Only the listed IDs are marked; any other ID, such as "modifier.unknown", falls into the
        // default branch and is silently ignored.
        switch (id) {
            case "modifier.interval", "modifier.efficacy", "modifier.swift", "special.curios", "special.tconstruct_material",
                    "special.allow_chain", "modifier.probability", "modifier.count", "modifier.charge", "modifier.charge_tag",
                    "condition.and", "condition.or", "condition.not" -> markImplemented(id);
            default -> {}
        }
    }

}
