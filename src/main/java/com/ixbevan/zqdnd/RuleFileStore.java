/*
 * Reads, writes and deletes rule files at <game dir>/kubejs/zqd/<id>.zqd and converts a Rule to a
 * JSON object with Chinese keys. write first calls RuleModuleSync's syncFromModules and
 * fillIndexedDefaults, then validates, serializes as pretty JSON and checks a character cap before
 * anything touches disk. toJson mutates the Rule it serializes: it pads indexed parameters to each
 * module's schema and rebuilds moduleParams from the first occurrence of each canonical id.
 */
package com.ixbevan.zqdnd;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

public final class RuleFileStore {
    /**
     * 262,144 characters (256 × 1024), counted on the pretty-printed JSON; write rejects anything
     * longer.
     */
    public static final int MAX_SERIALIZED_CHARS = 262_144;

    private RuleFileStore() {
    }

    /**
     * The id is trimmed before validation and before path resolution, and null is validated as an
     * empty string. An invalid id throws IllegalArgumentException.
     */
    public static Path path(String id) {
        String error = RuleValidator.validateRuleId(id == null ? "" : id.trim());
        if (!error.isBlank()) {
            throw new IllegalArgumentException(error);
        }
        return FMLPaths.GAMEDIR.get().resolve("kubejs").resolve("zqd").resolve(id.trim() + ".zqd").normalize();
    }

    /**
     * A missing file fails in readString with an IOException. A top-level value that is not an
     * object makes getAsJsonObject throw. The untrimmed id is passed to the parser.
     */
    public static Rule read(String id) throws IOException {
        Path file = path(id);
        JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        return RuleParser.parse(id, json);
    }

    /**
     * A null or blank id is silently ignored, while other invalid ids throw from path.
     */
    public static void delete(String id) throws IOException {
        if (id == null || id.isBlank()) {
            return;
        }
        Files.deleteIfExists(path(id));
    }

    /**
     * Requires a non-blank id and throws IOException otherwise; validation errors are joined into
     * one IOException message.
     */
    public static void write(Rule value) throws IOException {
        if (value == null || value.id == null || value.id.isBlank()) {
            throw new IOException("规则 ID 不能为空");
        }
        RuleModuleSync.syncFromModules(value);
        RuleModuleSync.fillIndexedDefaults(value);
        List<String> errors = RuleValidator.validate(value);
        if (!errors.isEmpty()) {
            throw new IOException(String.join("；", errors));
        }
        Path file = path(value.id);
        String serialized = new GsonBuilder().setPrettyPrinting().create().toJson(toJson(value));
        // The size check runs before createDirectories, so an oversized rule leaves disk
        // untouched.
        if (serialized.length() > MAX_SERIALIZED_CHARS) {
            throw new IOException("规则 JSON 超过网络同步上限 " + MAX_SERIALIZED_CHARS + " 字符");
        }
        Files.createDirectories(file.getParent());
        // TRUNCATE_EXISTING keeps a shorter rewrite from leaving old trailing content.
        Files.writeString(file, serialized, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    /**
     * Null fields get defaults: name becomes the id, itemId "", acquisitionMode "special", match
     * mode "ANY". The lang key falls back to "item.zq_dnd.<id>", the same default LangGenerator
     * uses. conditionTree is deep-copied so the JSON shares no nodes with the rule.
     */
    public static JsonObject toJson(Rule value) {
        RuleModuleSync.syncFromModules(value);
        normalizeIndexedParams(value);
        JsonObject json = new JsonObject();
        json.addProperty("名字", value.name == null ? value.id : value.name);
        json.addProperty("物品", value.itemId == null ? "" : value.itemId);
        json.addProperty("获得方式", value.acquisitionMode == null ? "special" : value.acquisitionMode);
        json.addProperty("Curios启用", value.curiosEnabled);
        json.addProperty("Curios槽位", value.curiosSlot == null ? "" : value.curiosSlot);
        json.addProperty("CuriosTag", RuleModuleSync.effectiveCuriosTag(value));
        json.addProperty("匠魂启用", value.tconstructEnabled);
        json.addProperty("匠魂匹配", value.tconstructMatchMode == null ? "ANY" : value.tconstructMatchMode);
        JsonArray materials = new JsonArray();
        for (String material : value.tconstructMaterials) {
            materials.add(material);
        }
        json.add("匠魂材料", materials);
        if (value.conditionTree != null) {
            json.add("条件树", value.conditionTree.deepCopy());
        }
        json.addProperty("Lang名称", value.langNameKey == null ? "item.zq_dnd." + value.id : value.langNameKey);
        JsonArray lore = new JsonArray();
        for (String key : value.langLoreKeys) {
            lore.add(key);
        }
        json.add("Lang描述", lore);
        JsonArray order = new JsonArray();
        for (String module : value.moduleOrder) {
            // Module ids are saved in canonical form, so legacy names such as "swift" are written
            // as "modifier.swift".
            order.add(canonical(module));
        }
        json.add("模块顺序", order);
        JsonObject params = new JsonObject();
        for (Map.Entry<String, List<String>> entry : value.moduleParams.entrySet()) {
            JsonArray values = new JsonArray();
            for (String item : entry.getValue()) {
                values.add(item);
            }
            params.add(canonical(entry.getKey()), values);
        }
        json.add("模块参数", params);
        JsonObject indexed = new JsonObject();
        for (Map.Entry<Integer, List<String>> entry : value.moduleParamsByIndex.entrySet()) {
            // JSON object keys are strings, so positions are written as decimal text such as "0".
            // Out-of-range keys are skipped, although normalization has already limited keys to
            // valid positions.
            if (entry.getKey() < 0 || entry.getKey() >= value.moduleOrder.size()) {
                continue;
            }
            JsonArray values = new JsonArray();
            for (String item : entry.getValue()) {
                values.add(item);
            }
            indexed.add(Integer.toString(entry.getKey()), values);
        }
        json.add("模块参数索引", indexed);
        return json;
    }

    /**
     * For each position this uses the indexed list, or else the id-keyed list, pads it to the
     * schema length with "", and replaces blanks with non-blank defaults. Example: stored ["  "]
     * with defaults "20" and "" becomes ["20", ""].
     */
    private static void normalizeIndexedParams(Rule value) {
        Map<Integer, List<String>> normalized = new LinkedHashMap<>();
        for (int i = 0; i < value.moduleOrder.size(); i++) {
            String id = canonical(value.moduleOrder.get(i));
            List<String> current = value.moduleParamsByIndex.get(i);
            List<String> fallback = current == null ? value.moduleParams.get(id) : current;
            List<ParameterRegistry.ParamDef> schema = ParameterRegistry.schema(id);
            List<String> values = new ArrayList<>(fallback == null ? List.of() : fallback);
            // A lone value for this module is treated as the expression, and the attribute is
            // inserted before it, so ["x*2"] becomes ["minecraft:generic.attack_damage", "x*2"].
            if ("attribute_rule.expression".equals(id) && values.size() == 1) {
                values.add(0, "minecraft:generic.attack_damage");
            }
            while (values.size() < schema.size()) {
                values.add("");
            }
            for (int j = 0; j < schema.size(); j++) {
                if (values.get(j).isBlank() && !schema.get(j).defaultValue().isBlank()) {
                    values.set(j, schema.get(j).defaultValue());
                }
            }
            normalized.put(i, values);
        }
        // Replacing the whole map drops any keys beyond moduleOrder.
        value.moduleParamsByIndex.clear();
        value.moduleParamsByIndex.putAll(normalized);
        // putIfAbsent keeps the first occurrence of each canonical id, so parameters of later
        // duplicates live only in the indexed map. paramsAt returns the normalized indexed list
        // here, because every position now has an entry.
        Map<String, List<String>> first = new LinkedHashMap<>();
        for (int i = 0; i < value.moduleOrder.size(); i++) {
            first.putIfAbsent(canonical(value.moduleOrder.get(i)), new ArrayList<>(value.paramsAt(i)));
        }
        value.moduleParams.clear();
        value.moduleParams.putAll(first);
    }

    private static String canonical(String id) {
        if (id == null) {
            return "";
        }
        if ("requirement".equals(id) || "attribute_requirement".equals(id)) {
            return "condition.attribute";
        }
        if ("attribute_add".equals(id)) {
            return "effect.attribute_add";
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
