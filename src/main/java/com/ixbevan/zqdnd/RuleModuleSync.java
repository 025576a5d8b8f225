/*
 * Converts between a Rule's flat legacy fields and the parameter lists of the modules in its
 * moduleOrder, in both directions. syncLegacyIntoModules appends the Curios and Tinkers modules
 * when their switch is on, then pads every module to its schema through fillIndexedDefaults. It
 * then copies each non-default legacy field into the first instance of the matching module,
 * touching only parameters that are blank or still default. syncFromModules reads each field back
 * from the first instance of its module, and removeModuleSideEffects resets the fields that a
 * given module id stands for. The Curios helpers put slot lists and tags into one canonical form,
 * so both directions store the same text.
 */
package com.ixbevan.zqdnd;

import com.ixbevan.zqdnd.engine.ModuleParams;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the legacy Rule fields and the modules that stand for them in step: special.curios,
 * special.tconstruct_material, modifier.interval/efficacy/swift, trigger.unequip,
 * condition.attribute and effect.attribute_add.
 */
public final class RuleModuleSync {
    /**
     * Only this one leading prefix is removed. For example, "zq_dnd_accessories.ring_tag" becomes
     * "ring_tag".
     */
    private static final String TAG_PREFIX = "zq_dnd_accessories.";

    private RuleModuleSync() {
    }

    /** The rule's normalised Curios tag, or its trimmed id when the tag is blank; never null. */
    public static String effectiveCuriosTag(Rule rule) {
        // A null rule yields "" rather than null, so callers can compare the result without a null
        // check.
        if (rule == null) {
            return "";
        }
        String tag = normalizeCuriosTag(rule.curiosTag);
        // Falls back to the id only when the tag is blank after normalising. For example, a tag of
        // "zq_dnd_accessories." with an id of " amulet " gives "amulet".
        return tag.isBlank() ? (rule.id == null ? "" : rule.id.trim()) : tag;
    }

    /** Trims the tag and drops a leading "zq_dnd_accessories.", as the adapter screen shows it. */
    public static String normalizeCuriosTag(String tag) {
        String text = tag == null ? "" : tag.trim();
        // The rest is trimmed again after the prefix is cut, so "zq_dnd_accessories. x" gives "x".
        return text.startsWith(TAG_PREFIX) ? text.substring(TAG_PREFIX.length()).trim() : text;
    }

    /**
     * Slot ids in order, split on commas, semicolons, bars and white space, without the
     * "#curios:" or "curios:" prefix, blanks or repeats.
     */
    public static List<String> curiosSlots(String slots) {
        // LinkedHashSet keeps first-seen order and drops repeats, so "ring, #curios:ring;charm"
        // gives [ring, charm].
        Set<String> result = new LinkedHashSet<>();
        if (slots == null) {
            // A null input returns an immutable empty list, while any other input returns a new
            // ArrayList.
            return List.of();
        }
        // A run of mixed separators counts as one split. A leading separator yields an empty first
        // part, which the blank check below drops.
        for (String part : slots.split("[,;|\\s]+")) {
            String slot = part.trim();
            if (slot.startsWith("#curios:")) {
                slot = slot.substring("#curios:".length()).trim();
            } else if (slot.startsWith("curios:")) {
                slot = slot.substring("curios:".length()).trim();
            }
            // A part that is blank once its prefix is removed, such as a bare "curios:", is
            // skipped.
            if (!slot.isBlank()) {
                result.add(slot);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Parses the stored curiosSlot text, not curiosSlotIds, so the result follows that string.
     */
    public static List<String> curiosSlots(Rule rule) {
        return rule == null ? List.of() : curiosSlots(rule.curiosSlot);
    }

    /**
     * Gives the canonical form: comma-joined with no spaces. For example, " ring ; #curios:belt
     * ring" gives "ring,belt".
     */
    public static String normalizeCuriosSlots(String slots) {
        return String.join(",", curiosSlots(slots));
    }

    public static boolean curiosSlotMatches(Rule rule, String slotId) {
        List<String> wanted = curiosSlots(slotId);
        // The query is parsed the same way, so "#curios:ring" matches a rule that lists "ring". A
        // query naming no slot or several slots never matches.
        return wanted.size() == 1 && curiosSlots(rule).contains(wanted.get(0));
    }

    /** The slots already in the box followed by the added ones not yet there. */
    public static String mergeCuriosSlots(String current, String added) {
        // Joining with a comma and normalising again keeps the current slots first and drops added
        // duplicates. For example, "ring" plus "ring,belt" gives "ring,belt". A null side counts
        // as empty.
        return normalizeCuriosSlots((current == null ? "" : current) + "," + (added == null ? "" : added));
    }

    /**
     * Writes the legacy fields read from a file into the matching modules' parameters where those
     * still hold their defaults, and adds the Curios and Tinkers modules when their switch is on.
     */
    public static void syncLegacyIntoModules(Rule rule) {
        if (rule == null) {
            return;
        }
        // Modules are appended before fillIndexedDefaults runs. This matters because legacyParam
        // sets values by index, and a list shorter than the schema would make values.set fail.
        if (rule.curiosEnabled && rule.firstModuleIndex("special.curios") < 0) {
            rule.moduleOrder.add("special.curios");
        }
        if (rule.tconstructEnabled && rule.firstModuleIndex("special.tconstruct_material") < 0) {
            rule.moduleOrder.add("special.tconstruct_material");
        }
        fillIndexedDefaults(rule);
        // A field is written only when it differs from its legacy default (interval 20, efficacy
        // 1, swift 0), and only into a module already present. An interval of 40 is written as
        // "40t".
        if (rule.interval != 20) legacyParam(rule, "modifier.interval", 0, rule.interval + "t");
        if (rule.efficacy != 1) legacyParam(rule, "modifier.efficacy", 0, Integer.toString(rule.efficacy));
        if (rule.swift != 0) legacyParam(rule, "modifier.swift", 0, Integer.toString(rule.swift));
        if (rule.requirementAttribute != null) {
            legacyParam(rule, "condition.attribute", 0, rule.requirementAttribute);
            // The minimum goes to parameter 2. number() writes whole values without a decimal
            // point.
            legacyParam(rule, "condition.attribute", 2, number(rule.requirementMinimum));
        }
        if (rule.addAttribute != null) {
            legacyParam(rule, "effect.attribute_add", 0, rule.addAttribute);
            legacyParam(rule, "effect.attribute_add", 1, number(rule.addAmount));
        }
        if (!rule.tconstructMaterials.isEmpty()) {
            // The materials are joined with commas, which syncFromModules splits again.
            legacyParam(rule, "special.tconstruct_material", 0, String.join(",", rule.tconstructMaterials));
        }
        if (rule.tconstructMatchMode != null) legacyParam(rule, "special.tconstruct_material", 1, rule.tconstructMatchMode);
        if (rule.curiosSlot != null) legacyParam(rule, "special.curios", 0, rule.curiosSlot);
        // The tag is stored in normalised form, without the prefix.
        if (rule.curiosTag != null) legacyParam(rule, "special.curios", 1, normalizeCuriosTag(rule.curiosTag));
    }

    /** Reads the legacy fields back from the first instance of each module present. */
    public static void syncFromModules(Rule rule) {
        if (rule == null) {
            return;
        }
        int index = rule.firstModuleIndex("modifier.interval");
        // Only the first instance of each module is read. Interval and efficacy are clamped to at
        // least 1 and swift to at least 0, with the current field value passed as the fallback
        // argument.
        if (index >= 0) rule.interval = Math.max(1, params(rule, "modifier.interval", index).timeTicks(0, rule.interval));
        index = rule.firstModuleIndex("modifier.efficacy");
        if (index >= 0) rule.efficacy = Math.max(1, params(rule, "modifier.efficacy", index).integer(0, rule.efficacy));
        index = rule.firstModuleIndex("modifier.swift");
        if (index >= 0) rule.swift = Math.max(0, params(rule, "modifier.swift", index).integer(0, rule.swift));
        // The module's presence turns qiqiao on. Its absence leaves qiqiao unchanged here, and
        // only removeModuleSideEffects clears it.
        if (rule.firstModuleIndex("trigger.unequip") >= 0) rule.qiqiao = true;
        index = rule.firstModuleIndex("condition.attribute");
        if (index >= 0) {
            ModuleParams params = params(rule, "condition.attribute", index);
            rule.requirementAttribute = params.text(0, rule.requirementAttribute);
            rule.requirementMinimum = params.number(2, rule.requirementMinimum);
        }
        index = rule.firstModuleIndex("effect.attribute_add");
        if (index >= 0) {
            ModuleParams params = params(rule, "effect.attribute_add", index);
            rule.addAttribute = params.text(0, rule.addAttribute);
            rule.addAmount = params.number(1, rule.addAmount);
        }
        index = rule.firstModuleIndex("special.tconstruct_material");
        if (index >= 0) {
            ModuleParams params = params(rule, "special.tconstruct_material", index);
            // The module's presence alone turns Tinkers on, and the materials list is rebuilt
            // rather than merged.
            rule.tconstructEnabled = true;
            rule.tconstructMaterials.clear();
            // Splits on commas, semicolons or newlines and trims each piece, skipping blank ones.
            // For example, "iron, ;cobalt" gives [iron, cobalt].
            for (String part : params.text(0, "").split("[,;\\n]")) {
                if (!part.isBlank()) rule.tconstructMaterials.add(part.trim());
            }
            // Upper-cased so that "any" is stored as "ANY", the same default
            // removeModuleSideEffects restores.
            rule.tconstructMatchMode = params.text(1, "ANY").trim().toUpperCase();
        }
        index = rule.firstModuleIndex("special.curios");
        if (index >= 0) {
            ModuleParams params = params(rule, "special.curios", index);
            rule.curiosEnabled = true;
            rule.curiosSlot = normalizeCuriosSlots(params.text(0, ""));
            rule.curiosTag = normalizeCuriosTag(params.text(1, ""));
            // curiosSlotIds is rebuilt from the canonical string just stored, so the two always
            // agree after this call.
            rule.curiosSlotIds = curiosSlots(rule.curiosSlot);
        }
    }

    /** Pads every module's parameters to its schema and fills blanks with non-blank defaults. */
    public static void fillIndexedDefaults(Rule rule) {
        if (rule == null) {
            return;
        }
        // Runs over every instance, including repeated instances of the same module id.
        for (int i = 0; i < rule.moduleOrder.size(); i++) {
            List<ParameterRegistry.ParamDef> schema = ParameterRegistry.schema(rule.moduleOrder.get(i));
            List<String> values = new ArrayList<>(rule.paramsAt(i));
            while (values.size() < schema.size()) {
                values.add("");
            }
            for (int j = 0; j < schema.size(); j++) {
                // Null or blank entries take the schema default. Entries beyond the schema's
                // length are kept as they are.
                if (values.get(j) == null || values.get(j).isBlank()) {
                    values.set(j, schema.get(j).defaultValue());
                }
            }
            rule.setParamsAt(i, values);
        }
    }

    /** Resets the legacy fields that the removed module stood for. */
    public static void removeModuleSideEffects(Rule rule, String moduleId) {
        if (rule == null || moduleId == null) {
            return;
        }
        // Most cases accept both the module id and a short alias. An unknown id changes nothing.
        switch (moduleId) {
            case "special.curios" -> {
                rule.curiosEnabled = false;
                rule.curiosSlot = "";
                rule.curiosTag = "";
                rule.curiosSlotIds = List.of();
            }
            case "special.tconstruct_material" -> {
                rule.tconstructEnabled = false;
                rule.tconstructMaterials.clear();
                rule.tconstructMatchMode = "ANY";
            }
            case "modifier.interval", "interval" -> rule.interval = 20;
            case "modifier.efficacy", "efficacy" -> rule.efficacy = 1;
            case "modifier.swift", "swift" -> rule.swift = 0;
            case "trigger.unequip", "qiqiao" -> rule.qiqiao = false;
            case "condition.attribute", "requirement", "attribute_requirement" -> {
                rule.requirementAttribute = null;
                rule.requirementMinimum = 0;
            }
            case "effect.attribute_add", "attribute_add" -> {
                rule.addAttribute = null;
                rule.addAmount = 0;
            }
            default -> {
            }
        }
    }

    private static ModuleParams params(Rule rule, String moduleId, int index) {
        return new ModuleParams(rule, moduleId, null, index);
    }

    /** Sets one parameter of the module's first instance when it is blank or still the default. */
    private static void legacyParam(Rule rule, String moduleId, int paramIndex, String value) {
        int index = rule.firstModuleIndex(moduleId);
        List<ParameterRegistry.ParamDef> schema = ParameterRegistry.schema(moduleId);
        // Returns without a change when the module is absent, the index is past the schema, or the
        // value is blank, so a blank legacy field never clears a parameter.
        if (index < 0 || paramIndex >= schema.size() || value == null || value.isBlank()) {
            return;
        }
        List<String> values = new ArrayList<>(rule.paramsAt(index));
        String current = paramIndex < values.size() ? values.get(paramIndex) : "";
        // A parameter already changed away from its default is kept, so a legacy field never
        // overwrites it.
        if (current == null || current.isBlank() || current.equals(schema.get(paramIndex).defaultValue())) {
            values.set(paramIndex, value);
            rule.setParamsAt(index, values);
        }
    }

    private static String number(double value) {
        // Whole values print without ".0": 5.0 gives "5", while 2.5 stays "2.5".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }
}
