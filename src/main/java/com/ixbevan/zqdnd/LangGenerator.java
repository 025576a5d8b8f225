/*
 * Fills default entries into a language JSON object for a rule and loads the zh_cn language file
 * from the game directory's kubejs assets folder. readZhCn supplies the JsonObject to edit and
 * returns an empty object when the file is absent, unreadable, unparsable or not a JSON object.
 * ensureDefaults then edits that object in place: it adds a display-name entry only when none
 * exists, and it strips description entries under the rule's prefix whose text matches one of a
 * fixed set of generated one-line summaries.
 */
package com.ixbevan.zqdnd;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import net.minecraftforge.fml.loading.FMLPaths;

public final class LangGenerator {
    private LangGenerator() {
    }

    /**
     * A null lang or rule makes this a no-op. An existing name entry is never overwritten, so
     * hand-written translations survive.
     */
    public static void ensureDefaults(JsonObject lang, Rule rule) {
        if (lang == null || rule == null) {
            return;
        }
        // A null or blank langNameKey falls back to "item.zq_dnd.<id>", so id "fire" gives
        // "item.zq_dnd.fire"; the value falls back to the id when name is null.
        String nameKey = rule.langNameKey == null || rule.langNameKey.isBlank() ? "item.zq_dnd." + rule.id : rule.langNameKey;
        if (!lang.has(nameKey)) {
            lang.addProperty(nameKey, rule.name == null ? rule.id : rule.name);
        }
        String prefix = "item.zq_dnd." + rule.id + ".desc.";
        // Looping over a copy of the key set lets entries be removed without modifying the set
        // being iterated.
        for (String key : new ArrayList<>(lang.keySet())) {
            if (key.startsWith(prefix) && isLegacySummary(lang.get(key))) {
                lang.remove(key);
            }
        }
    }

    public static JsonObject readZhCn() throws IOException {
        Path file = FMLPaths.GAMEDIR.get()
                .resolve("kubejs")
                .resolve("assets")
                .resolve("zq_dnd")
                .resolve("lang")
                .resolve("zh_cn.json");
        if (!Files.exists(file)) {
            return new JsonObject();
        }
        // Any failure, whether a read error or bad JSON, yields an empty object, so callers cannot
        // tell a corrupt file from a missing one.
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (Exception ignored) {
            return new JsonObject();
        }
    }

    /**
     * Returns true only for non-blank primitive values that match one of the summary patterns in
     * full, since String.matches must consume the whole string.
     */
    private static boolean isLegacySummary(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return false;
        }
        String value;
        try {
            value = element.getAsString();
        } catch (Throwable ignored) {
            return false;
        }
        return value != null && !value.isBlank() && (
                value.matches(".+：\\s*已启用。") ||
                        value.matches("^间隔：.* tick。$") ||
                        value.matches("^临时属性[^：]*：.*$") ||
                        value.matches("^饰品兼容：.*$") ||
                        value.matches("^奇巧：饰品离开持有状态时触发。$") ||
                        value.matches("^效力：等级 .*。$") ||
                        value.matches("^迅捷：等级 .*。$") ||
                        value.matches("^属性需求：.*。$") ||
                        value.matches("^增加属性：.*。$") ||
                        value.matches(".+:\\s*Enabled\\.") ||
                        value.matches("^Temporary Attribute.*:.*$") ||
                        value.matches("^Buff:\\s*Enabled\\.$") ||
                        value.matches("^Accessory Compatibility:.*\\.$"));
    }
}
