/*
 * Checks rule definitions and reports problems as human-readable messages, using the convention
 * that an empty string or empty list means no problem. validate walks one rule's fields, its
 * optional JSON condition tree and its ordered module list, looking each module up in
 * ModuleRegistry and its parameters in ParameterRegistry. canAdd, hasTrigger and isDuplicate
 * answer quicker questions for an editor building a draft rule. validateGlobalConvertCycles looks
 * across all rules at once, building a graph from attribute conversion modules and attaching cycle
 * messages to the ids of the rules involved. Every module id is passed through canonical first, so
 * short aliases and full ids are treated as the same module.
 */
package com.ixbevan.zqdnd;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class RuleValidator {
    /**
     * matches() is used with this pattern, so the whole id must consist of these characters and at
     * least one is required; an id with a space or a colon is rejected.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9._-]+");

    private RuleValidator() {
    }

    public static String validateRuleId(String id) {
        if (id == null || id.isBlank()) return "规则 ID 不能为空";
        if (!ID.matcher(id).matches()) return "规则 ID 只能包含字母、数字、下划线、点和短横线";
        return "";
    }

    /**
     * A null or blank name is accepted, since the display name is optional; only non-blank names
     * are checked for length and control characters.
     */
    public static String validateRuleName(String name) {
        if (name == null || name.isBlank()) return "";
        // Length is measured in code points, not chars, so a name of 256 characters outside the
        // Basic Multilingual Plane (512 chars) still passes.
        if (name.codePointCount(0, name.length()) > 256) return "显示名称不能超过 256 个字符";
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            if (Character.isISOControl(cp)) return "显示名称不能包含控制字符";
            i += Character.charCount(cp);
        }
        return "";
    }

    /**
     * Collects every problem rather than stopping at the first, so the returned list can hold
     * several messages for one rule; a null rule yields a single message.
     */
    public static List<String> validate(Rule rule) {
        List<String> errors = new ArrayList<>();
        if (rule == null) {
            errors.add("规则为空");
            return errors;
        }
        if (rule.id == null || rule.id.isBlank()) errors.add("饰品规则 ID 不能为空");
        else if (!ID.matcher(rule.id).matches()) errors.add("饰品规则 ID 只能包含字母、数字、下划线、点和短横线");
        String nameError = validateRuleName(rule.name);
        if (!nameError.isBlank()) errors.add(nameError);
        // An item id may be left empty only when the material-based matching is enabled, since
        // that mode matches by materials instead.
        if ((rule.itemId == null || rule.itemId.isBlank()) && !rule.tconstructEnabled) errors.add("物品 ID 不能为空");
        if (rule.interval < 1) errors.add("间隔必须大于 0");
        if (rule.efficacy < 1) errors.add("效力必须至少为 1");
        if (rule.swift < 0) errors.add("迅捷不能小于 0");
        if (rule.tconstructEnabled) {
            if (rule.tconstructMaterials.isEmpty()) errors.add("匠魂材料至少需要一个材料 ID");
            if (!isTConstructLoaded()) errors.add("规则使用匠魂材料，但 Tinkers Construct 未加载");
            if (!"ANY".equalsIgnoreCase(rule.tconstructMatchMode) && !"ALL".equalsIgnoreCase(rule.tconstructMatchMode)) {
                errors.add("匠魂匹配模式只能是 ANY 或 ALL");
            }
        }
        if (rule.conditionTree != null) validateConditionTree(rule.conditionTree, errors, 0);

        // seen holds the canonical ids already processed, for pairwise conflict checks; singleUse
        // holds ids that may occur once; firstTrigger remembers the first non-wild trigger so a
        // second one is reported.
        Set<String> seen = new HashSet<>();
        String firstTrigger = "";
        Set<String> singleUse = new HashSet<>();
        for (int i = 0; i < rule.moduleOrder.size(); i++) {
            String id = canonical(rule.moduleOrder.get(i));
            ModuleRegistry.ModuleDef def = ModuleRegistry.get(id);
            if (def == null) {
                errors.add("未知模块：" + id);
                continue;
            }
            // trigger.wild is exempt, so it may sit beside another trigger; every other trigger.*
            // module after the first produces a conflict message.
            if (id.startsWith("trigger.") && !"trigger.wild".equals(id)) {
                if (!firstTrigger.isBlank()) errors.add("触发模块冲突：" + label(firstTrigger) + " 与 " + def.label() + " 不能同时存在");
                else firstTrigger = id;
            }
            // Set.add returns false on the second occurrence, so a repeated state or special
            // module is reported once per extra copy.
            if ((id.startsWith("modifier.") || id.startsWith("resource.") || id.startsWith("variable.")) && !singleUse.add(id)) {
                errors.add("状态模块重复：" + def.label());
            }
            if (("special.curios".equals(id) || "special.tconstruct_material".equals(id)) && !singleUse.add(id)) {
                errors.add("特殊兼容模块重复：" + def.label());
            }
            // Only conflicts listed for the current module are checked, against modules earlier in
            // the order; adding to seen afterwards keeps a module from being compared with itself
            // on this pass.
            for (String other : seen) {
                if (ModuleRegistry.conflicts(id).contains(other) && !"trigger.wild".equals(id) && !"trigger.wild".equals(other)) {
                    errors.add("与已有模块冲突：" + label(other));
                }
            }
            seen.add(id);
            // Parameters are fetched by position, so params at index i belong to the module at
            // index i in moduleOrder.
            List<String> params = rule.paramsAt(i);
            List<ParameterRegistry.ParamDef> schema = ParameterRegistry.schema(id);
            if (params.size() > schema.size()) {
                errors.add("参数过多：" + id);
            }
            // Extra parameters beyond the schema are reported above and not inspected here; only
            // non-blank EXPRESSION values are run through the character check.
            for (int p = 0; p < schema.size() && p < params.size(); p++) {
                String value = params.get(p);
                ParameterRegistry.ParamDef paramDef = schema.get(p);
                if (paramDef.kind() == ParameterRegistry.Kind.EXPRESSION && value != null && !value.isBlank()
                        && !isSafeExpressionForParam(id, paramDef.key(), value)) {
                    errors.add("表达式包含不允许字符：" + id + "." + paramDef.key());
                }
            }
        }
        // Aliases are canonicalised here too, so the Curios slot requirement applies whichever
        // spelling of the module was stored.
        if (rule.moduleOrder.stream().map(RuleValidator::canonical).anyMatch("special.curios"::equals)
                && RuleModuleSync.curiosSlots(rule).isEmpty()) {
            errors.add("Curios 槽位不能为空");
        }
        return errors;
    }

    /**
     * Returns the first reason the module cannot be added, or an empty string if it can; unlike
     * validate it stops at the first hit.
     */
    public static String canAdd(Rule draft, String rawId) {
        if (draft == null) return "规则为空";
        String id = canonical(rawId);
        ModuleRegistry.ModuleDef def = ModuleRegistry.get(id);
        if (def == null) return "未知模块：" + id;
        for (String existing : draft.moduleOrder) {
            String existingId = canonical(existing);
            // Any existing trigger.* module, trigger.wild included, blocks adding a non-wild
            // trigger.
            if (id.startsWith("trigger.") && !"trigger.wild".equals(id) && existingId.startsWith("trigger.")) {
                return "规则已经存在触发模块：" + label(existingId);
            }
            if ((id.startsWith("modifier.") || id.startsWith("resource.") || id.startsWith("variable.")) && id.equals(existingId)) {
                return "该模块在运行时只有一个状态实例";
            }
            if (("special.curios".equals(id) || "special.tconstruct_material".equals(id)) && id.equals(existingId)) {
                return "该特殊兼容模块只能存在一个实例";
            }
            if (ModuleRegistry.conflicts(id).contains(existingId) && !"trigger.wild".equals(id) && !"trigger.wild".equals(existingId)) {
                return "与已有模块冲突：" + label(existingId);
            }
        }
        return "";
    }

    /**
     * Counts trigger.wild as a trigger as well.
     */
    public static boolean hasTrigger(Rule rule) {
        if (rule == null) return false;
        for (String raw : rule.moduleOrder) {
            if (canonical(raw).startsWith("trigger.")) return true;
        }
        return false;
    }

    /**
     * Compares canonical forms, so an alias such as "interval" is a duplicate of
     * "modifier.interval".
     */
    public static boolean isDuplicate(Rule rule, String rawId) {
        if (rule == null || rawId == null) return false;
        String id = canonical(rawId);
        for (String raw : rule.moduleOrder) {
            if (id.equals(canonical(raw))) return true;
        }
        return false;
    }

    /**
     * Nodes either combine children through "op" (NOT with one child, AND/OR with a non-empty
     * children array) or are leaves naming a condition module in "module". Depth starts at 0 and
     * grows by one per level, so nesting below depth 32 is rejected.
     */
    private static void validateConditionTree(JsonElement element, List<String> errors, int depth) {
        if (depth > 32) {
            errors.add("条件树嵌套超过 32 层");
            return;
        }
        if (!element.isJsonObject()) {
            errors.add("条件树节点必须是对象");
            return;
        }
        JsonObject object = element.getAsJsonObject();
        // A node with "op" is treated as a combinator even if it also has "module"; its "module"
        // key is then ignored.
        if (object.has("op")) {
            String op = object.get("op").getAsString().toUpperCase();
            if ("NOT".equals(op)) {
                if (!object.has("child")) {
                    errors.add("NOT 条件缺少 child");
                } else {
                    validateConditionTree(object.get("child"), errors, depth + 1);
                }
                return;
            }
            if (!"AND".equals(op) && !"OR".equals(op)) {
                errors.add("未知条件组合：" + op);
                return;
            }
            if (!object.has("children") || !object.get("children").isJsonArray()) {
                errors.add(op + " 条件缺少 children");
                return;
            }
            JsonArray children = object.getAsJsonArray("children");
            if (children.isEmpty()) {
                errors.add(op + " 条件不能为空");
                return;
            }
            for (JsonElement child : children) validateConditionTree(child, errors, depth + 1);
            return;
        }
        if (!object.has("module")) {
            errors.add("条件树叶节点缺少 module");
            return;
        }
        String id = canonical(object.get("module").getAsString());
        if (!id.startsWith("condition.")) {
            errors.add("条件树叶节点必须是 condition.*：" + id);
        } else if ("condition.and".equals(id) || "condition.or".equals(id) || "condition.not".equals(id)) {
            errors.add("条件树组合符必须使用 op 节点：" + id);
        } else {
            ModuleRegistry.ModuleDef def = ModuleRegistry.get(id);
            if (def == null) {
                errors.add("未知条件模块：" + id);
            } else if (object.has("params") && object.get("params").isJsonArray()) {
                JsonArray params = object.getAsJsonArray("params");
                List<ParameterRegistry.ParamDef> schema = ParameterRegistry.schema(id);
                if (params.size() > schema.size()) errors.add("条件树参数过多：" + id);
                for (int i = 0; i < Math.min(params.size(), schema.size()); i++) {
                    // Unlike the top-level check, a non-primitive value (object or array) in an
                    // EXPRESSION slot counts as an error, and blank strings are still passed to
                    // the character check, which accepts them.
                    if (schema.get(i).kind() == ParameterRegistry.Kind.EXPRESSION
                            && (!params.get(i).isJsonPrimitive()
                            || !isSafeExpressionForParam(id, schema.get(i).key(), params.get(i).getAsString()))) {
                        errors.add("条件树表达式包含不允许字符：" + id);
                    }
                }
            }
        }
    }

    /**
     * Each attribute_rule.convert module with a non-blank source and target (its first two
     * parameters, trimmed) adds an edge source -> target tagged with its rule id. For example r1
     * converting A to B and r2 converting B to A form a cycle: edge A->B finds path [B->A], so r1
     * and r2 each get "A -> B", and edge B->A gives both "B -> A" as well.
     */
    public static Map<String, List<String>> validateGlobalConvertCycles(List<Rule> rules) {
        Map<String, List<ConversionEdge>> graph = new LinkedHashMap<>();
        for (Rule rule : rules) {
            for (int i = 0; i < rule.moduleOrder.size(); i++) {
                if (!"attribute_rule.convert".equals(canonical(rule.moduleOrder.get(i)))) continue;
                List<String> params = rule.paramsAt(i);
                if (params.size() < 2) continue;
                String source = params.get(0).trim();
                String target = params.get(1).trim();
                if (source.isBlank() || target.isBlank()) continue;
                graph.computeIfAbsent(source, ignored -> new ArrayList<>()).add(new ConversionEdge(source, target, rule.id));
            }
        }
        Map<String, List<String>> errors = new LinkedHashMap<>();
        for (List<ConversionEdge> edges : graph.values()) {
            for (ConversionEdge edge : edges) {
                // The search looks for a way back from the edge's target to its source; a
                // self-loop returns an empty path at once.
                List<ConversionEdge> path = findPath(graph, edge.target(), edge.source(), new HashSet<>());
                if (edge.source().equals(edge.target()) || path != null) {
                    List<String> ruleIds = new ArrayList<>();
                    ruleIds.add(edge.ruleId());
                    if (path != null) {
                        for (ConversionEdge pathEdge : path) {
                            // Rule ids are deduplicated within one cycle, so a rule owning several
                            // edges of that cycle gets the message once per edge checked.
                            if (!ruleIds.contains(pathEdge.ruleId())) ruleIds.add(pathEdge.ruleId());
                        }
                    }
                    for (String ruleId : ruleIds) {
                        errors.computeIfAbsent(ruleId, ignored -> new ArrayList<>())
                                .add("属性转换存在循环依赖：" + edge.source() + " -> " + edge.target());
                    }
                }
            }
        }
        return errors;
    }

    /**
     * Depth-first search returning the edge list from current to goal, empty when they are equal,
     * or null when no route exists. Each branch gets its own copy of visited, so nodes are
     * excluded only along the current path.
     */
    private static List<ConversionEdge> findPath(Map<String, List<ConversionEdge>> graph, String current, String goal,
                                                 Set<String> visited) {
        if (current.equals(goal)) return new ArrayList<>();
        if (!visited.add(current)) return null;
        List<ConversionEdge> next = graph.get(current);
        if (next == null) return null;
        for (ConversionEdge edge : next) {
            List<ConversionEdge> tail = findPath(graph, edge.target(), goal, new HashSet<>(visited));
            if (tail != null) {
                // The path is built back to front as recursion unwinds, prepending the edge taken
                // at this level.
                tail.add(0, edge);
                return tail;
            }
        }
        return null;
    }

    private record ConversionEdge(String source, String target, String ruleId) {
    }

    /**
     * Falls back to the raw id when the module is not registered.
     */
    private static String label(String id) {
        ModuleRegistry.ModuleDef def = ModuleRegistry.get(id);
        return def == null ? id : def.label();
    }

    /**
     * Null input is treated as empty, which the character check accepts.
     */
    private static boolean isSafeExpressionForParam(String moduleId, String paramKey, String raw) {
        String value = raw == null ? "" : raw.trim();
        // Health values may carry a "percent:" or "max:" prefix before the expression
        if ((("condition.health".equals(moduleId) || "condition.target_health".equals(moduleId))
                && "value".equals(paramKey))) {
            String lower = value.toLowerCase(Locale.ROOT);
            // The prefix is matched case-insensitively but removed by length from the original, so
            // "Percent: 50" leaves "50".
            if (lower.startsWith("percent:")) value = value.substring("percent:".length()).trim();
            else if (lower.startsWith("max:")) value = value.substring("max:".length()).trim();
        }
        return isSafeExpression(value);
    }

    /**
     * Accepts only letters, digits, whitespace and a fixed set of operator and punctuation
     * characters; an empty string passes. Character.isLetterOrDigit also accepts non-ASCII letters
     * and digits.
     */
    private static boolean isSafeExpression(String expression) {
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            // '&' and '|' are only allowed as "&&" and "||"
            if (c == '&' || c == '|') {
                // Skipping the second character of a pair means "&&&" fails, since the third '&'
                // must itself be followed by another '&'.
                if (i + 1 >= expression.length() || expression.charAt(i + 1) != c) return false;
                i++;
                continue;
            }
            if (!Character.isLetterOrDigit(c)
                    && c != '_'
                    && c != '+'
                    && c != '-'
                    && c != '*'
                    && c != '/'
                    && c != '('
                    && c != ')'
                    && c != '.'
                    && c != '%'
                    && c != ','
                    && c != '!'
                    && c != '<'
                    && c != '>'
                    && c != '='
                    && !Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the class can be loaded through Class.forName, without using it further.
     */
    private static boolean isTConstructLoaded() {
        try {
            Class.forName("slimeknights.tconstruct.TConstruct");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Maps short module aliases to their full module ids
    private static String canonical(String raw) {
        // Matching is exact and case-sensitive; any other string, including an already full id, is
        // returned unchanged, and null becomes an empty string that no registry lookup is expected
        // to find.
        if (raw == null) return "";
        if ("requirement".equals(raw) || "attribute_requirement".equals(raw)) return "condition.attribute";
        if ("attribute_add".equals(raw)) return "effect.attribute_add";
        if ("interval".equals(raw)) return "modifier.interval";
        if ("qiqiao".equals(raw)) return "trigger.unequip";
        if ("efficacy".equals(raw)) return "modifier.efficacy";
        if ("swift".equals(raw)) return "modifier.swift";
        return raw;
    }
}
