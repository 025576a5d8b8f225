/*
 * Client-side tooltip handler that strips legacy rule summary lines, replaces the first line with
 * looked-up text when the item's stored display name is a JSON translate key, and then re-inserts
 * the lore lines of the rules that apply to the stack. Matching rules are found from the stack's
 * NBT data, from the RuleRegistry, and from local rule files that are re-parsed at most once per
 * second through a static cache. The language JSON is read once per event and shared by name and
 * description lookups.
 */
package com.ixbevan.zqdnd.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixbevan.zqdnd.LangGenerator;
import com.ixbevan.zqdnd.Rule;
import com.ixbevan.zqdnd.RuleModuleSync;
import com.ixbevan.zqdnd.RuleParser;
import com.ixbevan.zqdnd.ZqDnd;
import com.ixbevan.zqdnd.engine.RuleRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tooltip sanitizer. Removes legacy rule summary lines from item tooltips and re-inserts
 * the lore descriptions of the matched rules.
 */
@Mod.EventBusSubscriber(modid = "zq_dnd", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegacyTooltipSanitizer {
    /**
     * Expiry time in epoch milliseconds for the local rule cache; it starts at zero, so the first
     * call always parses the files.
     */
    private static long localRulesCacheExpiresAt;
    private static List<Rule> localRulesCache = List.of();

    private LegacyTooltipSanitizer() {
    }

    /**
     * LOWEST priority makes this run after handlers with higher priority, so lines they added can
     * still be stripped or deduplicated here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTooltip(ItemTooltipEvent event) {
        List<Component> tooltip = event.getToolTip();
        ItemStack stack = event.getItemStack();
        // root stays null for a stack without tag data, and every helper below accepts a null
        // root.
        CompoundTag root = stack.m_41782_() ? stack.m_41783_() : null;

        // Removal goes through the iterator so the list can be changed while it is being walked.
        Iterator<Component> it = tooltip.iterator();
        while (it.hasNext()) {
            String s = it.next().getString();
            if (isLegacySummary(s)) {
                it.remove();
            }
        }

        // Replace a JSON "translate" display name with its resolved text.
        JsonObject zhLang = readZhLang();
        String displayKey = extractTranslateKey(root);
        // The tooltip must be non-empty because the name replaces index 0; a resolved value equal
        // to the key is treated as unresolved and leaves the line alone.
        if (!displayKey.isBlank() && !tooltip.isEmpty()) {
            String resolvedName = resolveNameKey(displayKey, zhLang);
            if (!resolvedName.isBlank() && !resolvedName.equals(displayKey)) {
                tooltip.set(0, Component.m_237113_(resolvedName));
            }
        }

        List<Rule> matchedRules = resolveMatchedRules(stack, root, displayKey);
        if (matchedRules.isEmpty()) {
            return;
        }

        // First pass collects the resolved lore text so existing copies can be removed before
        // reinsertion, which keeps the lore from appearing twice.
        Set<String> descriptionValues = new LinkedHashSet<>();
        for (Rule rule : matchedRules) {
            for (String key : descriptionKeys(rule)) {
                String resolved = resolveDescriptionKey(key, zhLang);
                if (!resolved.isBlank() && !resolved.equals(key)) {
                    descriptionValues.add(resolved);
                }
            }
        }
        if (descriptionValues.isEmpty()) {
            return;
        }

        tooltip.removeIf(line -> descriptionValues.contains(line.getString()));

        List<Component> rendered = new ArrayList<>();
        // Deduplication is by resolved text, so if two keys from any matched rules resolve to the
        // same string, only the first key is rendered.
        Set<String> already = new HashSet<>();
        for (Rule rule : matchedRules) {
            for (String key : descriptionKeys(rule)) {
                String resolved = resolveDescriptionKey(key, zhLang);
                if (!resolved.isBlank() && !resolved.equals(key) && already.add(resolved)) {
                    // The component is built from the key rather than the resolved text; only keys
                    // that have a value in the language JSON pass the filter above.
                    rendered.add(Component.m_237115_(key));
                }
            }
        }
        if (rendered.isEmpty()) {
            return;
        }

        // Each rendered line goes through m_6881_ and then a style change with the fixed value
        // 0xD4D4D4 before insertion.
        List<Component> styledRendered = new ArrayList<>(rendered.size());
        for (Component component : rendered) {
            styledRendered.add(component.m_6881_().m_130938_(style -> style.m_178520_(0xD4D4D4)));
        }

        int insertIndex = findCuriosSlotInsertIndex(tooltip);
        tooltip.addAll(insertIndex, styledRendered);
    }

    /**
     * Order of sources: a rule inferred from the display name returns alone; otherwise entries set
     * true in zq_dnd_accessories, the zq_dnd_accessory id, and curios tag matches are merged, and
     * registry auto-rules for the item id are used only if these find nothing. Entries set false
     * veto an id in every source, and the LinkedHashMap keeps first-insertion order with one entry
     * per id.
     */
    private static List<Rule> resolveMatchedRules(ItemStack stack, CompoundTag root, String displayKey) {
        LinkedHashMap<String, Rule> matched = new LinkedHashMap<>();

        CompoundTag manual = root != null && root.m_128425_("zq_dnd_accessories", Tag.TAG_COMPOUND)
                ? root.m_128469_("zq_dnd_accessories")
                : null;
        String accessoryRuleId = root == null ? "" : root.m_128461_("zq_dnd_accessory").trim();
        CompoundTag curios = root != null && root.m_128425_("zq_dnd_curios", Tag.TAG_COMPOUND)
                ? root.m_128469_("zq_dnd_curios")
                : null;
        // Ids whose value in the accessory compound reads false; they block the rule even when
        // another source would add it.
        Set<String> explicitFalse = new HashSet<>();
        if (manual != null) {
            for (String id : manual.m_128431_()) {
                if (!manual.m_128471_(id)) {
                    explicitFalse.add(id);
                }
            }
        }

        // When a rule ID can be inferred from the translated display name, restrict lore/summaries to that rule only.
        String displayRuleId = ruleIdFromNameKey(displayKey);
        // For example, key "item.zq_dnd.amulet" gives id "amulet"; if that rule exists and is not
        // vetoed, the other sources are skipped.
        if (!displayRuleId.isBlank() && !explicitFalse.contains(displayRuleId)) {
            Rule displayRule = findRuleById(displayRuleId);
            if (displayRule != null) {
                matched.put(displayRule.id, displayRule);
                return new ArrayList<>(matched.values());
            }
        }

        if (manual != null) {
            for (String id : manual.m_128431_()) {
                if (manual.m_128471_(id)) {
                    addMatchedRule(matched, id, explicitFalse);
                }
            }
        }
        if (!accessoryRuleId.isBlank()) {
            addMatchedRule(matched, accessoryRuleId, explicitFalse);
        }

        // For each known rule with curios enabled, its effective tag must be present in the stored
        // compound.
        if (curios != null && !curios.m_128456_()) {
            for (Rule rule : allKnownRules()) {
                if (rule == null || rule.id == null || rule.id.isBlank() || !rule.curiosEnabled) {
                    continue;
                }
                String effectiveTag = RuleModuleSync.effectiveCuriosTag(rule);
                if (effectiveTag.isBlank() || !curios.m_128441_(effectiveTag)) {
                    continue;
                }
                String storedSlots = curios.m_128461_(effectiveTag);
                // A stored slot string that parses to no slots accepts the rule; otherwise at
                // least one slot must be shared with the rule's configured slots.
                if (RuleModuleSync.curiosSlots(storedSlots).isEmpty() || hasCuriosSlotIntersection(rule, storedSlots)) {
                    addMatchedRule(matched, rule.id, explicitFalse);
                }
            }
        }

        // Fallback used only when nothing matched; any exception from the registry is swallowed so
        // the tooltip still renders.
        if (matched.isEmpty()) {
            // Fall back to the rules registered automatically for this item id.
            ResourceLocation itemKey = stack == null ? null : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            if (itemKey != null) {
                try {
                    for (Rule rule : RuleRegistry.autoByItemId(itemKey.toString())) {
                        if (rule != null) {
                            addMatchedRule(matched, rule.id, explicitFalse);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        return new ArrayList<>(matched.values());
    }

    /**
     * Blank or vetoed ids and ids with no resolvable rule are ignored; the map is keyed by the
     * found rule's own id.
     */
    private static void addMatchedRule(Map<String, Rule> matched, String id, Set<String> explicitFalse) {
        if (id == null || id.isBlank() || explicitFalse.contains(id)) {
            return;
        }
        Rule rule = findRuleById(id);
        if (rule != null) {
            matched.put(rule.id, rule);
        }
    }

    /**
     * A rule with no configured slots matches any stored slots; otherwise any common slot name is
     * enough.
     */
    private static boolean hasCuriosSlotIntersection(Rule rule, String storedSlots) {
        if (rule == null) {
            return false;
        }
        List<String> configured = RuleModuleSync.curiosSlots(rule);
        if (configured.isEmpty()) {
            return true;
        }
        Set<String> stored = new HashSet<>(RuleModuleSync.curiosSlots(storedSlots));
        for (String slot : configured) {
            if (stored.contains(slot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registry rules are inserted first, and putIfAbsent means a local file with the same id never
     * replaces a registry rule; a registry failure leaves only the local rules.
     */
    private static List<Rule> allKnownRules() {
        LinkedHashMap<String, Rule> all = new LinkedHashMap<>();
        try {
            for (Rule rule : RuleRegistry.all()) {
                if (rule != null && rule.id != null && !rule.id.isBlank()) {
                    all.put(rule.id, rule);
                }
            }
        } catch (Throwable ignored) {
        }
        for (Rule rule : getLocalRules()) {
            if (rule != null && rule.id != null && !rule.id.isBlank()) {
                all.putIfAbsent(rule.id, rule);
            }
        }
        return new ArrayList<>(all.values());
    }

    /**
     * The registry is asked first; if it returns null or throws, the cached local rules are
     * searched by exact id.
     */
    private static Rule findRuleById(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        try {
            Rule rule = RuleRegistry.get(id);
            if (rule != null) {
                return rule;
            }
        } catch (Throwable ignored) {
        }
        for (Rule rule : getLocalRules()) {
            if (rule != null && id.equals(rule.id)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Keys are trimmed, blanks dropped, and duplicates removed while keeping first order; the
     * returned list is immutable.
     */
    private static List<String> descriptionKeys(Rule rule) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (rule != null) {
            for (String key : rule.langLoreKeys) {
                if (key != null && !key.isBlank()) {
                    keys.add(key.trim());
                }
            }
        }
        return List.copyOf(keys);
    }

    /**
     * Tooltips are rebuilt often, so results are cached for 1000 ms; within that window the same
     * immutable list is returned.
     */
    private static List<Rule> getLocalRules() {
        long now = System.currentTimeMillis();
        if (now < localRulesCacheExpiresAt) {
            return localRulesCache;
        }
        ArrayList<Rule> parsed = new ArrayList<>();
        try {
            for (Path file : ZqDnd.listRules()) {
                try {
                    // The id is the file name with a trailing ".zqd" removed, so "amulet.zqd"
                    // becomes "amulet"; a file that fails to read or parse is skipped without
                    // affecting the others.
                    String id = file.getFileName().toString().replaceFirst("\\.zqd$", "");
                    String text = Files.readString(file, StandardCharsets.UTF_8);
                    JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                    Rule rule = RuleParser.parse(id, json);
                    if (rule != null) {
                        parsed.add(rule);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        // If listing the files fails, an empty list is cached and stays in place for the full
        // second.
        localRulesCache = List.copyOf(parsed);
        localRulesCacheExpiresAt = now + 1000;
        return localRulesCache;
    }

    /**
     * On any failure an empty object is returned, so every lookup against it yields an empty
     * string.
     */
    private static JsonObject readZhLang() {
        try {
            return LangGenerator.readZhCn();
        } catch (Throwable ignored) {
            return new JsonObject();
        }
    }

    /**
     * The language JSON is tried first, then the game's current Language with the key as its
     * default; a result equal to the key counts as missing and becomes "".
     */
    private static String resolveNameKey(String key, JsonObject zh) {
        if (key == null || key.isBlank()) {
            return "";
        }
        String fromZh = readPrimitiveLangValue(zh, key);
        if (!fromZh.isBlank()) {
            return fromZh;
        }
        try {
            String resolved = Language.m_128107_().m_118919_(key, key);
            if (resolved.isBlank() || resolved.equals(key)) {
                return "";
            }
            return resolved;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Unlike names, descriptions are looked up only in the language JSON; a missing key returns ""
     * and is filtered out by the caller.
     */
    private static String resolveDescriptionKey(String key, JsonObject zh) {
        if (key == null || key.isBlank() || zh == null || !zh.has(key)) {
            return "";
        }
        return readPrimitiveLangValue(zh, key);
    }

    /**
     * Only primitive values are accepted and they are trimmed; objects, arrays, JSON null and
     * exceptions all give "".
     */
    private static String readPrimitiveLangValue(JsonObject lang, String key) {
        if (lang == null || key == null || key.isBlank() || !lang.has(key)) {
            return "";
        }
        try {
            JsonElement element = lang.get(key);
            if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
                return "";
            }
            String value = element.getAsString();
            return value == null ? "" : value.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The display Name string is parsed as JSON, and only an object with a "translate" member
     * yields a key; plain-text names and malformed JSON give "".
     */
    private static String extractTranslateKey(CompoundTag root) {
        if (root == null || !root.m_128425_("display", Tag.TAG_COMPOUND)) {
            return "";
        }
        try {
            CompoundTag display = root.m_128469_("display");
            if (!display.m_128425_("Name", Tag.TAG_STRING)) {
                return "";
            }
            String raw = display.m_128461_("Name");
            if (raw == null || raw.isBlank()) {
                return "";
            }
            JsonElement parsed = JsonParser.parseString(raw);
            if (!parsed.isJsonObject()) {
                return "";
            }
            JsonObject obj = parsed.getAsJsonObject();
            return obj.has("translate") ? obj.get("translate").getAsString() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The remainder after the prefix must be non-blank and contain no dot, so "item.zq_dnd.a.b"
     * gives "" while "item.zq_dnd.ring" gives "ring".
     */
    private static String ruleIdFromNameKey(String key) {
        final String prefix = "item.zq_dnd.";
        if (key == null || !key.startsWith(prefix)) {
            return "";
        }
        String suffix = key.substring(prefix.length()).trim();
        return suffix.isBlank() || suffix.contains(".") ? "" : suffix;
    }

    /**
     * Default position is after the first line, or 0 for an empty tooltip; otherwise lore goes
     * right after the first line whose text equals the resolved curios slot label or starts with
     * it followed by a space or the escaped separator character.
     */
    private static int findCuriosSlotInsertIndex(List<Component> tooltip) {
        int fallback = Math.min(1, tooltip.size());
        if (tooltip == null || tooltip.isEmpty()) {
            return fallback;
        }
        String slotPrefix = Component.m_237115_("curios.tooltip.slot").getString();
        if (slotPrefix == null || slotPrefix.isBlank()) {
            return fallback;
        }
        for (int i = 0; i < tooltip.size(); i++) {
            Component line = tooltip.get(i);
            if (line == null) {
                continue;
            }
            String text = line.getString();
            if (text == null) {
                continue;
            }
            if (text.equals(slotPrefix) || text.startsWith(slotPrefix + " ") || text.startsWith(slotPrefix + "\uff1a")) {
                return i + 1;
            }
        }
        return fallback;
    }

    /**
     * String.matches must match the whole line; the English patterns cover lines ending in ":
     * Enabled.", lines starting with "Temporary Attribute" that contain a colon, "Buff: Enabled."
     * and "Accessory Compatibility:" lines ending in a period.
     */
    private static boolean isLegacySummary(String s) {
        if (s == null) {
            return false;
        }
        return s.matches(".+\uff1a\\s*\u5df2\u542f\u7528\u3002")
                || s.matches("^\u95f4\u9694\uff1a.* tick\u3002$")
                || s.matches("^\u4e34\u65f6\u5c5e\u6027[^\uff1a]*\uff1a.*$")
                || s.matches("^\u9970\u54c1\u517c\u5bb9\uff1a.*$")
                || s.matches("^\u5947\u5de7\uff1a\u9970\u54c1\u79bb\u5f00\u6301\u6709\u72b6\u6001\u65f6\u89e6\u53d1\u3002$")
                || s.matches("^\u6548\u529b\uff1a\u7b49\u7ea7 .*\u3002$")
                || s.matches("^\u8fc5\u6377\uff1a\u7b49\u7ea7 .*\u3002$")
                || s.matches("^\u5c5e\u6027\u9700\u6c42\uff1a.*\u3002$")
                || s.matches("^\u589e\u52a0\u5c5e\u6027\uff1a.*\u3002$")
                || s.matches(".+:\\s*Enabled\\.")
                || s.matches("^Temporary Attribute.*:.*$")
                || s.matches("^Buff:\\s*Enabled\\.$")
                || s.matches("^Accessory Compatibility:.*\\.$");
    }
}
