/*
 * Mutable holder for one rule's settings, with index-based bookkeeping for module parameters.
 * moduleOrder may hold legacy short ids, and canonical maps them to dotted ids. Parameters resolve
 * first from moduleParamsByIndex, keyed by position, and then from moduleParams, keyed by module
 * id. removeModuleAt keeps the index keys aligned with moduleOrder. swapParamsAt moves only the
 * indexed parameters, so a caller that reorders moduleOrder must call it in step.
 */
package com.ixbevan.zqdnd;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Rule {
    public String id;
    public String name;
    public String itemId = "minecraft:paper";
    public String acquisitionMode = "special";
    public int interval = 20;
    public boolean qiqiao;
    public int efficacy = 1;
    public int swift = 0;
    public boolean curiosEnabled;
    public String curiosSlot;
    public String curiosTag;
    /**
     * The default List.of() is immutable, so callers must assign a new list rather than add to it.
     */
    public List<String> curiosSlotIds = List.of();
    public boolean tconstructEnabled;
    public String tconstructMatchMode = "ANY";
    public final List<String> tconstructMaterials = new ArrayList<>();
    public JsonElement conditionTree;
    public String requirementAttribute;
    public double requirementMinimum;
    public String addAttribute;
    public double addAmount;
    public String langNameKey;
    public final List<String> langLoreKeys = new ArrayList<>();
    public final List<String> moduleOrder = new ArrayList<>();
    /**
     * One list per module id, shared by every occurrence of that module; used only when a position
     * has no indexed entry.
     */
    public final Map<String, List<String>> moduleParams = new LinkedHashMap<>();
    /**
     * Keyed by position in moduleOrder, and takes precedence over moduleParams.
     */
    public final Map<Integer, List<String>> moduleParamsByIndex = new LinkedHashMap<>();

    /**
     * An out-of-range index gives an empty list. The stored list itself is returned, not a copy.
     * Example: with moduleOrder ["interval"] and no indexed entry, the lookup tries
     * "modifier.interval" and then the raw "interval".
     */
    public List<String> paramsAt(int index) {
        if (index < 0 || index >= moduleOrder.size()) {
            return List.of();
        }
        List<String> indexed = moduleParamsByIndex.get(index);
        if (indexed != null) {
            return indexed;
        }
        String id = canonical(moduleOrder.get(index));
        List<String> legacy = moduleParams.get(id);
        if (legacy == null) {
            legacy = moduleParams.get(moduleOrder.get(index));
        }
        return legacy == null ? List.of() : legacy;
    }

    /**
     * Stores a copy of values, and null becomes an empty list. Out-of-range indexes are ignored,
     * so no key can point past moduleOrder.
     */
    public void setParamsAt(int index, List<String> values) {
        if (index < 0 || index >= moduleOrder.size()) {
            return;
        }
        moduleParamsByIndex.put(index, new ArrayList<>(values == null ? List.of() : values));
    }

    /**
     * Compares canonical forms, so looking up "qiqiao" finds an entry stored as "trigger.unequip".
     * Returns -1 for a null or blank id or when nothing matches.
     */
    public int firstModuleIndex(String moduleId) {
        if (moduleId == null || moduleId.isBlank()) {
            return -1;
        }
        String wanted = canonical(moduleId);
        for (int i = 0; i < moduleOrder.size(); i++) {
            if (wanted.equals(canonical(moduleOrder.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same mapping as the canonical methods in KubeJsGenerator and RuleFileStore; the three must
     * stay identical or lookups and saved ids will disagree.
     */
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

    /**
     * The canonical id is captured before removal so that the id-keyed parameters can be dropped
     * once no other occurrence of that module remains.
     */
    public void removeModuleAt(int index) {
        if (index < 0 || index >= moduleOrder.size()) {
            return;
        }
        String id = canonical(moduleOrder.get(index));
        moduleOrder.remove(index);
        removeParamsAt(index);
        if (firstModuleIndex(id) < 0) {
            moduleParams.remove(id);
        }
    }

    /**
     * Rebuilds the map rather than editing it in place: the entry at index is dropped and higher
     * keys shift down by one, so keys {0,1,2} with index 1 become {0,1}, where the new 1 holds the
     * old 2's list. Every list is copied.
     */
    public void removeParamsAt(int index) {
        Map<Integer, List<String>> next = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<String>> entry : moduleParamsByIndex.entrySet()) {
            int key = entry.getKey();
            if (key == index) {
                continue;
            }
            if (key > index) {
                next.put(key - 1, new ArrayList<>(entry.getValue()));
            } else {
                next.put(key, new ArrayList<>(entry.getValue()));
            }
        }
        moduleParamsByIndex.clear();
        moduleParamsByIndex.putAll(next);
    }

    /**
     * An absent side is moved too: if only a has an entry, afterwards only b has it, and position
     * a falls back to the id-keyed parameters.
     */
    public void swapParamsAt(int a, int b) {
        if (a == b) {
            return;
        }
        List<String> va = moduleParamsByIndex.get(a);
        List<String> vb = moduleParamsByIndex.get(b);
        if (va == null && vb == null) return;
        if (va == null) {
            moduleParamsByIndex.remove(b);
            moduleParamsByIndex.put(a, new ArrayList<>(vb));
        } else if (vb == null) {
            moduleParamsByIndex.remove(a);
            moduleParamsByIndex.put(b, new ArrayList<>(va));
        } else {
            moduleParamsByIndex.put(a, new ArrayList<>(vb));
            moduleParamsByIndex.put(b, new ArrayList<>(va));
        }
    }
}
