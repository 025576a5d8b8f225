/*
 * Lists tconstruct modifiers as picker entries by reflecting on ModifierManager.INSTANCE: each
 * ResourceLocation from getAllLocations is wrapped in a ModifierId and looked up, and a modifier
 * is dropped when the lookup gives null or shouldDisplay(false) returns false. Entries are keyed
 * by id string, sorted by lowercased label and then id, and returned as an unmodifiable list. If
 * an outer reflection step fails, whatever was collected so far is still returned, possibly
 * nothing.
 */
package com.ixbevan.zqdnd.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TConstructTraitCatalog {
    private TConstructTraitCatalog() {}

    public static List<PickerScreen.Entry> entries() {
        Map<String, PickerScreen.Entry> entries = new LinkedHashMap<>();
        try {
            // Classes are found without being initialized; reading INSTANCE below is what first
            // runs their static code.
            Class<?> managerClass = Class.forName("slimeknights.tconstruct.library.modifiers.ModifierManager", false, TConstructTraitCatalog.class.getClassLoader());
            Class<?> modifierIdClass = Class.forName("slimeknights.tconstruct.library.modifiers.ModifierId", false, TConstructTraitCatalog.class.getClassLoader());
            Field instanceField = managerClass.getField("INSTANCE");
            Object manager = instanceField.get(null);
            Method allLocations = managerClass.getMethod("getAllLocations");
            Method getModifier = managerClass.getMethod("get", modifierIdClass);
            Object locationsValue = allLocations.invoke(manager);
            if (locationsValue instanceof Stream<?> stream) {
                stream.forEach(entry -> {
                    // Stream elements that are not ResourceLocations are skipped.
                    if (!(entry instanceof ResourceLocation id)) return;
                    try {
                        Object modifierId = modifierIdClass.getConstructor(ResourceLocation.class).newInstance(id);
                        Object modifier = getModifier.invoke(manager, modifierId);
                        if (modifier == null) return;
                        Method shouldDisplay = null;
                        try {
                            // Looks on the runtime class first and then on its direct superclass.
                            shouldDisplay = modifier.getClass().getMethod("shouldDisplay", boolean.class);
                        } catch (Throwable ignored) {
                            try { shouldDisplay = modifier.getClass().getSuperclass().getMethod("shouldDisplay", boolean.class); } catch (Throwable ignored2) {}
                        }
                        if (shouldDisplay != null) {
                            Object displayed = shouldDisplay.invoke(modifier, false);
                            // Only an explicit false hides the modifier; a null or non-Boolean
                            // result keeps it.
                            if (displayed instanceof Boolean b && !b) return;
                        }
                    } catch (Throwable ignored) {
                        // If a version does not expose shouldDisplay as expected, keep the trait rather than hiding it silently.
                    }
                    String raw = id.toString();
                    // putIfAbsent keeps the first entry when the stream repeats an id.
                    entries.putIfAbsent(raw, new PickerScreen.Entry(displayName(id), GuiText.t("screen.zq_dnd.picker.tconstruct.trait.secondary"), raw));
                });
            }
        } catch (Throwable ignored) {}
        List<PickerScreen.Entry> result = new ArrayList<>(entries.values());
        result.sort(Comparator.comparing((PickerScreen.Entry entry) -> entry.label().toLowerCase(Locale.ROOT)).thenComparing(entry -> entry.value().toLowerCase(Locale.ROOT)));
        // List.copyOf makes the returned list unmodifiable.
        return List.copyOf(result);
    }

    private static String displayName(ResourceLocation id) {
        String key = "modifier." + id.m_135827_() + "." + id.m_135815_();
        String value = Component.m_237115_(key).getString();
        // When text for the key exists it is followed by " · " and the id, so two modifiers with
        // the same name stay distinguishable.
        return value.equals(key) ? id.toString() : value + " · " + id;
    }
}
