/*
 * Builds a Rule from one JSON object by reading scalar settings with defaults and clamps, then
 * collecting lore keys, module order and module parameters (by module id and by position). When no
 * module order is given, it derives one from which legacy keys are present. After that it reads
 * the legacy compatibility fields and pads each position's parameters to the module's schema. It
 * finishes by handing the rule to RuleModuleSync, first to sync legacy values into modules and
 * then to sync back from modules. Gson accessors throw when a present key has the wrong JSON type,
 * so malformed scalar values abort parsing.
 */
package com.ixbevan.zqdnd;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class RuleParser {
    private RuleParser() {
    }

    /**
     * The id doubles as the fallback display name and builds the default lang key, so id "sword"
     * with neither key present yields name "sword" and lang key "item.zq_dnd.sword".
     */
    public static Rule parse(String id, JsonObject json) {
        Rule rule = new Rule();
        rule.id = id;
        rule.name = json.has("名字")
                ? json.get("名字").getAsString()
                : id;
        rule.itemId = json.has("物品")
                ? json.get("物品").getAsString()
                : "minecraft:paper";
        rule.acquisitionMode = json.has("获得方式")
                ? json.get("获得方式").getAsString()
                : "special";
        // Present values are clamped to at least 1, so 0 or -5 becomes 1, while an absent key
        // gives 20; efficacy and swift below follow the same pattern with floors of 1 and 0.
        rule.interval = json.has("间隔")
                ? Math.max(1, json.get("间隔").getAsInt())
                : 20;
        rule.qiqiao = json.has("奇巧") && json.get("奇巧").getAsBoolean();
        rule.efficacy = json.has("效力")
                ? Math.max(1, json.get("效力").getAsInt())
                : 1;
        rule.swift = json.has("迅捷")
                ? Math.max(0, json.get("迅捷").getAsInt())
                : 0;
        rule.curiosEnabled = json.has("Curios启用") && json.get("Curios启用").getAsBoolean();
        rule.curiosSlot = json.has("Curios槽位") ? json.get("Curios槽位").getAsString() : "";
        rule.curiosTag = json.has("CuriosTag") ? json.get("CuriosTag").getAsString() : "";
        rule.tconstructEnabled = json.has("匠魂启用") && json.get("匠魂启用").getAsBoolean();
        rule.tconstructMatchMode = json.has("匠魂匹配") ? json.get("匠魂匹配").getAsString() : "ANY";
        if (json.has("条件树") && json.get("条件树").isJsonObject()) {
            // The copy keeps later edits to the rule's tree from changing the caller's JSON.
            rule.conditionTree = json.getAsJsonObject("条件树").deepCopy();
        }
        rule.langNameKey = json.has("Lang名称") ? json.get("Lang名称").getAsString() : "item.zq_dnd." + id;
        if (json.has("Lang描述") && json.get("Lang描述").isJsonArray()) {
            JsonArray lore = json.getAsJsonArray("Lang描述");
            for (int i = 0; i < lore.size(); i++) {
                JsonElement element = lore.get(i);
                // Only primitives are kept, so nulls, arrays and objects are skipped; ["  a ", "",
                // 3] yields "a" and "3".
                if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
                    continue;
                }

                String key = element.getAsString();
                if (key != null && !key.isBlank()) {
                    rule.langLoreKeys.add(key.trim());
                }
            }
        }

        if (json.has("模块顺序") && json.get("模块顺序").isJsonArray()) {
            JsonArray modules = json.getAsJsonArray("模块顺序");
            for (int i = 0; i < modules.size(); i++) {
                // Legacy ids are mapped here, so "efficacy" is stored as "modifier.efficacy".
                rule.moduleOrder.add(canonical(modules.get(i).getAsString()));
            }
        }
        if (json.has("模块参数") && json.get("模块参数").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("模块参数").entrySet()) {
                List<String> values = new ArrayList<>();
                // A non-array value still stores an empty list under the canonical id.
                if (entry.getValue().isJsonArray()) {
                    JsonArray array = entry.getValue().getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        values.add(array.get(i).getAsString());
                    }
                }
                rule.moduleParams.put(canonical(entry.getKey()), values);
            }
        }
        if (json.has("模块参数索引") && json.get("模块参数索引").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("模块参数索引").entrySet()) {
                try {
                    // Keys must be integers in the range 0 to 4095; non-numeric keys, out-of-range
                    // keys and entries whose elements fail to read are all dropped without error.
                    int index = Integer.parseInt(entry.getKey());
                    if (index >= 0 && index < 4096) {
                        List<String> values = new ArrayList<>();
                        if (entry.getValue().isJsonArray()) {
                            JsonArray array = entry.getValue().getAsJsonArray();
                            for (int i = 0; i < array.size(); i++) {
                                values.add(array.get(i).getAsString());
                            }
                        }
                        rule.moduleParamsByIndex.put(index, values);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // Without an explicit module order, derive one from the legacy fields present
        if (rule.moduleOrder.isEmpty()) {
            // The order is fixed by these checks, not by the JSON key order, and only key presence
            // counts, so a false value under the key read into qiqiao still adds trigger.unequip.
            if (json.has("间隔")) rule.moduleOrder.add("modifier.interval");
            if (json.has("奇巧")) rule.moduleOrder.add("trigger.unequip");
            if (json.has("效力")) rule.moduleOrder.add("modifier.efficacy");
            if (json.has("迅捷")) rule.moduleOrder.add("modifier.swift");
            if (json.has("属性需求")) rule.moduleOrder.add("condition.attribute");
            if (json.has("增加属性")) rule.moduleOrder.add("effect.attribute_add");
            if (rule.tconstructEnabled) rule.moduleOrder.add("special.tconstruct_material");
            if (rule.curiosEnabled) rule.moduleOrder.add("special.curios");
        }

        // Normalization must run after the module order is final, because it walks moduleOrder by
        // position.
        parseLegacyCompatibilityFields(rule, json);
        normalizeIndexedParams(rule);
        RuleModuleSync.syncLegacyIntoModules(rule);
        RuleModuleSync.syncFromModules(rule);
        return rule;
    }

    private static void parseLegacyCompatibilityFields(Rule rule, JsonObject json) {
        // Materials may be an array or one string split on commas, semicolons and newlines, so "a,
        // b;;c" gives a, b and c.
        if (json.has("匠魂材料")) {
            if (json.get("匠魂材料").isJsonArray()) {
                JsonArray array = json.getAsJsonArray("匠魂材料");
                for (int i = 0; i < array.size(); i++) {
                    String value = array.get(i).getAsString().trim();
                    if (!value.isBlank()) {
                        rule.tconstructMaterials.add(value);
                    }
                }
            } else {
                String value = json.get("匠魂材料").getAsString();
                for (String part : value.split("[,;\\n]")) {
                    if (!part.trim().isBlank()) {
                        rule.tconstructMaterials.add(part.trim());
                    }
                }
            }
        }
        if (json.has("属性需求") && json.get("属性需求").isJsonObject()) {
            JsonObject obj = json.getAsJsonObject("属性需求");
            if (!obj.entrySet().isEmpty()) {
                // Only the first entry is used, so {"x":5,"y":3} sets attribute x with minimum 5
                // and ignores y.
                Map.Entry<String, JsonElement> entry = obj.entrySet().iterator().next();
                rule.requirementAttribute = entry.getKey();
                rule.requirementMinimum = entry.getValue().getAsDouble();
            }
        }
        if (json.has("增加属性") && json.get("增加属性").isJsonObject()) {
            JsonObject obj = json.getAsJsonObject("增加属性");
            if (!obj.entrySet().isEmpty()) {
                Map.Entry<String, JsonElement> entry = obj.entrySet().iterator().next();
                rule.addAttribute = entry.getKey();
                rule.addAmount = entry.getValue().getAsDouble();
            }
        }
    }

    // Fills per-index parameters from per-id ones and pads them to the module's schema with defaults
    private static void normalizeIndexedParams(Rule rule) {
        // Parameters set for a position take precedence; the per-id list is only a fallback and is
        // copied, so positions never share one list.
        for (int i = 0; i < rule.moduleOrder.size(); i++) {
            String id = canonical(rule.moduleOrder.get(i));
            if (!rule.moduleParamsByIndex.containsKey(i)) {
                List<String> fallback = rule.moduleParams.get(id);
                if (fallback != null) {
                    rule.moduleParamsByIndex.put(i, new ArrayList<>(fallback));
                }
            }
            List<String> values = new ArrayList<>(rule.moduleParamsByIndex.getOrDefault(i, List.of()));
            // A single-value expression gets a fixed attribute id inserted in front, so ["2*x"]
            // becomes [that id, "2*x"].
            if ("attribute_rule.expression".equals(id) && values.size() == 1) {
                values.add(0, "minecraft:generic.attack_damage");
            }
            List<ParameterRegistry.ParamDef> schema = ParameterRegistry.schema(id);
            // Short lists are padded to the schema length, then blank or whitespace-only slots
            // take a non-blank schema default; with a three-slot schema, ["5"] becomes "5"
            // followed by the defaults for slots 1 and 2. Extra values beyond the schema are kept.
            while (values.size() < schema.size()) {
                values.add("");
            }
            for (int j = 0; j < schema.size(); j++) {
                if (values.get(j).isBlank() && !schema.get(j).defaultValue().isBlank()) {
                    values.set(j, schema.get(j).defaultValue());
                }
            }
            // Positions from the index map beyond the module order's length are left as parsed.
            rule.moduleParamsByIndex.put(i, values);
        }
    }

    // Maps legacy module ids to their current names
    private static String canonical(String id) {
        // Null becomes an empty id, and unknown or already-current ids pass through unchanged, so
        // repeated mapping gives the same result.
        if (id == null) return "";
        return switch (id) {
            case "requirement", "attribute_requirement" -> "condition.attribute";
            case "attribute_add" -> "effect.attribute_add";
            case "interval" -> "modifier.interval";
            case "qiqiao" -> "trigger.unequip";
            case "efficacy" -> "modifier.efficacy";
            case "swift" -> "modifier.swift";
            default -> id;
        };
    }

}
