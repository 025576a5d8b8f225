/*
 * Reads each rule file, parses and validates it, then drops any rule caught in a global
 * attribute-conversion cycle. The surviving rules are indexed by item, auto-acquired item,
 * trigger, module, TiCon material, Curios slot and Curios tag. Only reload builds these indexes,
 * working under the class lock in static mutable maps, then copies everything into an immutable
 * Snapshot and publishes it with a single volatile write. All lookup methods read from SNAPSHOT
 * alone, so readers never touch the maps being rebuilt, and a missing key returns an empty list.
 */
package com.ixbevan.zqdnd.engine;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.ixbevan.zqdnd.Rule;
import com.ixbevan.zqdnd.RuleModuleSync;
import com.ixbevan.zqdnd.RuleParser;
import com.ixbevan.zqdnd.RuleValidator;
import com.ixbevan.zqdnd.ZqDnd;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/** 规则快照注册表。 */
public final class RuleRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by rule id, in the order the rules pass validation, which is the file order from
     * listRules; ALL keeps that same order.
     */
    private static final Map<String, Rule> RULES = new LinkedHashMap<>();
    private static final Map<String, List<Rule>> BY_ITEM = new LinkedHashMap<>();
    private static final Map<String, List<Rule>> AUTO_BY_ITEM = new LinkedHashMap<>();
    private static final Map<String, List<Rule>> BY_TRIGGER = new LinkedHashMap<>();
    private static final Map<String, List<Rule>> BY_MODULE = new LinkedHashMap<>();
    private static final Map<String, List<Rule>> BY_MATERIAL = new LinkedHashMap<>();
    private static final Map<String, List<Rule>> BY_CURIOS_SLOT = new LinkedHashMap<>();
    private static final Map<String, List<Rule>> BY_CURIOS_TAG = new LinkedHashMap<>();
    /**
     * These two lists are replaced, not cleared, on each reload, so a snapshot that still holds
     * the previous lists stays intact.
     */
    private static List<Rule> CHARGE_RULES = List.of();
    private static List<Rule> SCGUN_RULES = List.of();
    private static final Map<String, List<String>> ERRORS = new LinkedHashMap<>();
    private static List<Rule> ALL = List.of();
    /**
     * Incremented once per finished reload and never reset, so the first reload publishes 1, while
     * the empty snapshot carries 0.
     */
    private static long generation;
    // 写线程完全重建后一次性替换，读取时看到旧快照或新快照之一。
    private static volatile Snapshot SNAPSHOT = Snapshot.empty();

    private RuleRegistry() {
    }

    // 清空所有索引并重建。
    public static synchronized void reload() {
        reloadInternal();
    }

    /** 该入口不做任何检查，始终返回 false。 */
    public static synchronized boolean reloadIfChanged() {
        return false;
    }

    /**
     * Mutates the shared static maps, so it must only run under the class lock taken by reload.
     */
    private static void reloadInternal() {
        // 先清空全部索引，避免部分规则解析失败时混入旧数据。
        RULES.clear();
        BY_ITEM.clear();
        AUTO_BY_ITEM.clear();
        BY_TRIGGER.clear();
        BY_MODULE.clear();
        BY_MATERIAL.clear();
        BY_CURIOS_SLOT.clear();
        BY_CURIOS_TAG.clear();
        ERRORS.clear();
        ALL = List.of();
        List<Rule> valid = new ArrayList<>();
        List<Rule> chargeRules = new ArrayList<>();
        List<Rule> scgunRules = new ArrayList<>();

        // 遍历所有 .zqd 文件。单个文件错误只记录日志，不阻断其他规则加载。
        for (Path file : ZqDnd.listRules()) {
            // Only a trailing ".zqd" is removed, e.g. "sword.zqd" becomes "sword" and "a.zqd.zqd"
            // becomes "a.zqd"; this id keys ERRORS even when parsing fails.
            String id = file.getFileName().toString().replaceFirst("\\.zqd$", "");
            try {
                // A top-level JSON value that is not an object makes getAsJsonObject throw, which
                // the catch below records for this file.
                JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                Rule rule = RuleParser.parse(id, json);
                List<String> errors = RuleValidator.validate(rule);
                if (!errors.isEmpty()) {
                    // 记录错误，不加载此文件。
                    ERRORS.put(id, errors);
                    LOGGER.warn("规则 {} 未加载：{}", id, String.join("；", errors));
                    continue;
                }
                valid.add(rule);
            } catch (Exception e) {
                // 文件级异常也只影响当前文件，避免一个坏规则阻断其余规则加载。
                LOGGER.warn("读取 ZQ DND 规则失败：{}", file, e);
                // When the exception has no message, string concatenation yields the text "null"
                // after the prefix.
                ERRORS.put(id, List.of("读取失败：" + e.getMessage()));
            }
        }

        // 单文件校验无法看到其他规则的输出语义，所有规则读取后再检查依赖循环。
        Map<String, List<String>> cycleErrors = RuleValidator.validateGlobalConvertCycles(valid);
        for (Rule rule : valid) {
            List<String> errors = cycleErrors.get(rule.id);
            if (errors != null && !errors.isEmpty()) {
                ERRORS.put(rule.id, errors);
                LOGGER.warn("规则 {} 因属性转换循环依赖未加载：{}", rule.id, String.join("；", errors));
                continue;
            }
            RULES.put(rule.id, rule);

            // 普通规则按物品入口索引：自动规则与同物品手动规则并存。
            // TiCon 规则不按产物物品进入索引。
            if (!rule.tconstructEnabled && rule.itemId != null && !rule.itemId.isBlank() && !"*".equals(rule.itemId)) {
                BY_ITEM.computeIfAbsent(rule.itemId, key -> new ArrayList<>()).add(rule);
                if ("auto".equalsIgnoreCase(rule.acquisitionMode)) {
                    AUTO_BY_ITEM.computeIfAbsent(rule.itemId, key -> new ArrayList<>()).add(rule);
                }
            }

            // Curios 索引：既按插槽保存，也按 Tag 汇总。
            if (rule.curiosEnabled) {
                for (String slot : RuleModuleSync.curiosSlots(rule)) {
                    BY_CURIOS_SLOT.computeIfAbsent(slot, key -> new ArrayList<>()).add(rule);
                }
                // An empty or blank effective tag leaves the rule out of the tag index while its
                // slot entries remain.
                String curiosTag = RuleModuleSync.effectiveCuriosTag(rule);
                if (!curiosTag.isBlank()) {
                    BY_CURIOS_TAG.computeIfAbsent(curiosTag, key -> new ArrayList<>()).add(rule);
                }
            }

            // 规则可同时有多个触发器，所以这里按实际 moduleOrder 建立多入口索引。
            boolean hasChargeModule = false;
            boolean hasScgunTrigger = false;
            // A module listed twice in moduleOrder adds the rule to that group twice.
            for (String rawModule : rule.moduleOrder) {
                // Legacy names are mapped first, so a rule listing "qiqiao" is indexed under both
                // BY_MODULE and BY_TRIGGER as "trigger.unequip".
                String module = canonical(rawModule);
                BY_MODULE.computeIfAbsent(module, key -> new ArrayList<>()).add(rule);
                if (module.startsWith("trigger.")) {
                    BY_TRIGGER.computeIfAbsent(module, key -> new ArrayList<>()).add(rule);
                }
                // These checks see only canonical names, so a legacy alias counts only if
                // canonical maps it to one of these ids.
                if ("trigger.scgun_silent_aim".equals(module)) hasScgunTrigger = true;
                if ("modifier.charge".equals(module)
                        || "modifier.charge_tag".equals(module)
                        || "effect.charge".equals(module)
                        || "effect.charge_tag".equals(module)) {
                    hasChargeModule = true;
                }
            }
            if (hasChargeModule) chargeRules.add(rule);
            if (hasScgunTrigger) scgunRules.add(rule);

            if (rule.tconstructEnabled) {
                for (String material : rule.tconstructMaterials) {
                    // Materials are lowercased both here and in byMaterial, which makes material
                    // lookups case-insensitive.
                    BY_MATERIAL.computeIfAbsent(material.toLowerCase(), key -> new ArrayList<>()).add(rule);
                }
            }
        }
        // 建索引期间只向可变列表追加；发布前冻结每个分组，避免读取方看到仍可变的列表。
        for (Map.Entry<String, List<Rule>> entry : BY_ITEM.entrySet()) entry.setValue(List.copyOf(entry.getValue()));
        for (Map.Entry<String, List<Rule>> entry : AUTO_BY_ITEM.entrySet()) entry.setValue(List.copyOf(entry.getValue()));
        for (Map.Entry<String, List<Rule>> entry : BY_TRIGGER.entrySet()) entry.setValue(List.copyOf(entry.getValue()));
        for (Map.Entry<String, List<Rule>> entry : BY_MODULE.entrySet()) entry.setValue(List.copyOf(entry.getValue()));
        for (Map.Entry<String, List<Rule>> entry : BY_MATERIAL.entrySet()) entry.setValue(List.copyOf(entry.getValue()));
        for (Map.Entry<String, List<Rule>> entry : BY_CURIOS_SLOT.entrySet()) entry.setValue(List.copyOf(entry.getValue()));
        for (Map.Entry<String, List<Rule>> entry : BY_CURIOS_TAG.entrySet()) entry.setValue(List.copyOf(entry.getValue()));
        // Built from RULES after the loop, so it holds only rules that passed both the per-file
        // and the cycle checks.
        ALL = List.copyOf(RULES.values());
        CHARGE_RULES = List.copyOf(chargeRules);
        SCGUN_RULES = List.copyOf(scgunRules);
        // Incremented before the snapshot is built, so the published snapshot carries the new
        // generation.
        generation++;
        // Each outer map is copied, so the static maps cleared on the next reload cannot change
        // this snapshot; the inner lists were already frozen above.
        SNAPSHOT = new Snapshot(Map.copyOf(RULES), immutableMap(BY_ITEM), immutableMap(AUTO_BY_ITEM),
                immutableMap(BY_TRIGGER), immutableMap(BY_MODULE), immutableMap(BY_MATERIAL),
                immutableMap(BY_CURIOS_SLOT), immutableMap(BY_CURIOS_TAG), immutableMap(ERRORS), ALL,
                CHARGE_RULES, SCGUN_RULES, generation);
    }

    public static Rule get(String id) { return SNAPSHOT.rules().get(id); }

    public static List<Rule> all() { return SNAPSHOT.all(); }

    /**
     * Every lookup reads SNAPSHOT on its own, so two calls can span a reload; comparing
     * generation() before and after detects this.
     */
    public static List<Rule> byItemId(String itemId) { return getView(SNAPSHOT.byItem().get(itemId)); }

    public static List<Rule> autoByItemId(String itemId) { return getView(SNAPSHOT.autoByItem().get(itemId)); }

    public static List<Rule> byTrigger(String triggerId) { return getView(SNAPSHOT.byTrigger().get(triggerId)); }

    public static List<Rule> byModule(String moduleId) { return getView(SNAPSHOT.byModule().get(moduleId)); }

    /**
     * A null material is looked up as the empty string instead of being passed on as a null key.
     */
    public static List<Rule> byMaterial(String material) { return getView(SNAPSHOT.byMaterial().get(material == null ? "" : material.toLowerCase())); }

    public static List<Rule> byCuriosSlot(String slotId) {
        // For example, " #curios:ring " normalizes to "ring", matching the plain slot names used
        // as index keys.
        String normalized = normalizeCuriosSlotLookup(slotId);
        return getView(SNAPSHOT.byCuriosSlot().get(normalized));
    }

    public static List<Rule> byCuriosTag(String tagId) {
        // Tag lookups go through the same RuleModuleSync normalization as effectiveCuriosTag,
        // which keeps lookup keys consistent with stored keys.
        String normalized = RuleModuleSync.normalizeCuriosTag(tagId);
        return getView(SNAPSHOT.byCuriosTag().get(normalized));
    }

    /**
     * Keys are file-derived ids for read or validation failures and rule ids for cycle failures,
     * each mapping to its list of messages.
     */
    public static Map<String, List<String>> errors() { return SNAPSHOT.errors(); }

    public static long generation() { return SNAPSHOT.generation(); }

    /**
     * Holds rules with any charge modifier or effect module, including the tag variants, in load
     * order.
     */
    public static List<Rule> byCharge() { return SNAPSHOT.chargeRules(); }

    public static List<Rule> byScgunSilentAim() { return SNAPSHOT.scgunRules(); }

    // 查不到分组时返回空列表。
    private static List<Rule> getView(List<Rule> values) {
        // Stored groups are already immutable, so they are returned as-is with no further
        // wrapping.
        return values == null ? List.of() : values;
    }

    // 将 slot、curios:slot 或 #curios:slot 统一成纯 slot，避免调用方拼前缀细节。
    private static String normalizeCuriosSlotLookup(String value) {
        // Only one prefix is stripped and the "#curios:" form is tested first, e.g. "curios:
        // necklace" becomes "necklace".
        String text = value == null ? "" : value.trim();
        if (text.startsWith("#curios:")) {
            text = text.substring("#curios:".length()).trim();
        } else if (text.startsWith("curios:")) {
            text = text.substring("curios:".length()).trim();
        }
        return text;
    }

    /**
     * Copying before wrapping detaches the view from the source map, which reloadInternal clears
     * and refills.
     */
    private static <K, V> Map<K, V> immutableMap(Map<K, V> source) { return Collections.unmodifiableMap(new LinkedHashMap<>(source)); }

    // 将旧模块名映射为 canonical 模块名。
    private static String canonical(String id) {
        // A null module id becomes "", so the rule is grouped under the empty key in BY_MODULE.
        if (id == null) return "";
        if ("requirement".equals(id) || "attribute_requirement".equals(id)) return "condition.attribute";
        if ("attribute_add".equals(id)) return "effect.attribute_add";
        if ("interval".equals(id)) return "modifier.interval";
        if ("qiqiao".equals(id)) return "trigger.unequip";
        if ("efficacy".equals(id)) return "modifier.efficacy";
        if ("swift".equals(id)) return "modifier.swift";
        return id;
    }

    /**
     * Groups every index from one reload so that readers see all the views from the same
     * generation together.
     */
    private record Snapshot(Map<String, Rule> rules,
                            Map<String, List<Rule>> byItem,
                            Map<String, List<Rule>> autoByItem,
                            Map<String, List<Rule>> byTrigger,
                            Map<String, List<Rule>> byModule,
                            Map<String, List<Rule>> byMaterial,
                            Map<String, List<Rule>> byCuriosSlot,
                            Map<String, List<Rule>> byCuriosTag,
                            Map<String, List<String>> errors,
                            List<Rule> all,
                            List<Rule> chargeRules,
                            List<Rule> scgunRules,
                            long generation) {
        /**
         * The state seen before the first reload: every lookup is empty and generation is 0.
         */
        private static Snapshot empty() {
            return new Snapshot(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(),
                    Map.of(), Map.of(), Map.of(), List.of(), List.of(), List.of(), 0L);
        }
    }

}
