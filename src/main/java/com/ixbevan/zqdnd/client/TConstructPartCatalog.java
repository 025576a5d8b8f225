/*
 * Supplies picker entries for tconstruct part stat ids. all() reads ids from MaterialRegistry by
 * reflection when the tconstruct mod is loaded, merges in a fixed fallback list and sorts them
 * case-insensitively; entries() turns each id into an Entry labelled by displayName. Using
 * reflection means no tconstruct class is referenced directly, and any failure there leaves only
 * the fallback ids.
 */
package com.ixbevan.zqdnd.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

public final class TConstructPartCatalog {
    private TConstructPartCatalog() {}

    public static List<PickerScreen.Entry> entries() {
        List<PickerScreen.Entry> out = new ArrayList<>();
        for (String id : all()) out.add(new PickerScreen.Entry(displayName(id), id, id));
        // Sorted again by label because translated labels can order differently from ids; equal
        // labels fall back to the id.
        out.sort((a, b) -> {
            int c = a.label().compareToIgnoreCase(b.label());
            return c != 0 ? c : a.value().compareToIgnoreCase(b.value());
        });
        return out;
    }

    public static List<String> all() {
        // The linked set drops ids that appear both in the registry and in the fallback.
        Set<String> ids = new LinkedHashSet<>();
        // Without the mod the fallback comes back in its written order, unsorted; entries() sorts
        // it anyway.
        if (!ModList.get().isLoaded("tconstruct")) return fallback();
        try {
            Class<?> materialRegistry = Class.forName("slimeknights.tconstruct.library.materials.MaterialRegistry");
            Method getInstance = materialRegistry.getMethod("getInstance");
            Object instance = getInstance.invoke(null);
            Method getAllStatTypeIds = instance.getClass().getMethod("getAllStatTypeIds");
            Object value = getAllStatTypeIds.invoke(instance);
            if (value instanceof Collection<?> collection) {
                for (Object id : collection) if (id != null && !id.toString().isBlank()) ids.add(id.toString());
            }
        } catch (Throwable ignored) {}
        ids.addAll(fallback());
        List<String> out = new ArrayList<>(ids);
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    private static List<String> fallback() {
        return List.of(
            "tconstruct:head",
            "tconstruct:handle",
            "tconstruct:binding",
            "tconstruct:limb",
            "tconstruct:grip",
            "tconstruct:bowstring",
            "tconstruct:plating_helmet",
            "tconstruct:plating_chestplate",
            "tconstruct:plating_leggings",
            "tconstruct:plating_boots",
            "tconstruct:plating_shield",
            "tconstruct:maille"
        );
    }

    private static String displayName(String id) {
        if (id == null || id.isBlank()) return "";
        String[] parts = id.split(":", 2);
        // tconstruct:head gives the key stat.tconstruct.head; an id without a colon is used as the
        // key itself.
        String key = parts.length == 2 ? "stat." + parts[0] + "." + parts[1] : id;
        String translated = Component.m_237115_(key).getString();
        // Text equal to the key is taken as having no translation, and the raw id is shown
        // instead.
        return translated.equals(key) ? id : translated;
    }
}
