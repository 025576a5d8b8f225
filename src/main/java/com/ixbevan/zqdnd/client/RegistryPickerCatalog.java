/*
 * Builds picker entries from BuiltInRegistries. Each method walks one registry, skips values with
 * no id and uses the id string as both secondary text and value. Labels come from each value's
 * display text, except in entityTypes, which labels by id with a fixed "EntityType" secondary.
 * Every list goes through sort before it is returned.
 */
package com.ixbevan.zqdnd.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class RegistryPickerCatalog {
    private RegistryPickerCatalog() {}

    /**
     * The label is the string of a component built from the value's m_22087_ text.
     */
    public static List<PickerScreen.Entry> attributes() {
        List<PickerScreen.Entry> result = new ArrayList<>();
        for (var entry : BuiltInRegistries.f_256951_.m_6579_()) {
            ResourceLocation id = BuiltInRegistries.f_256951_.m_7981_(entry.getValue());
            // Values the registry cannot map back to an id are left out rather than given an empty
            // value.
            if (id == null) continue;
            String label = Component.m_237115_(entry.getValue().m_22087_()).getString();
            result.add(new PickerScreen.Entry(label, id.toString(), id.toString()));
        }
        return sort(result);
    }

    public static List<PickerScreen.Entry> effects() {
        List<PickerScreen.Entry> result = new ArrayList<>();
        for (var entry : BuiltInRegistries.f_256974_.m_6579_()) {
            ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(entry.getValue());
            if (id == null) continue;
            // The label is the string form of the component from m_19482_.
            String label = entry.getValue().m_19482_().getString();
            result.add(new PickerScreen.Entry(label, id.toString(), id.toString()));
        }
        return sort(result);
    }

    public static List<PickerScreen.Entry> enchantments() {
        List<PickerScreen.Entry> result = new ArrayList<>();
        for (var entry : BuiltInRegistries.f_256876_.m_6579_()) {
            ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(entry.getValue());
            if (id == null) continue;
            // The label is the component from m_44700_ called with 1.
            String label = entry.getValue().m_44700_(1).getString();
            result.add(new PickerScreen.Entry(label, id.toString(), id.toString()));
        }
        return sort(result);
    }

    public static List<PickerScreen.Entry> entityTypes() {
        List<PickerScreen.Entry> result = new ArrayList<>();
        for (var entry : BuiltInRegistries.f_256780_.m_6579_()) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entry.getValue());
            if (id == null) continue;
            // The id serves as both label and value, so sorting and search both run on the id.
            result.add(new PickerScreen.Entry(id.toString(), "EntityType", id.toString()));
        }
        return sort(result);
    }

    /**
     * Sorts in place and returns the same list. The order is by lower-cased label with null as "",
     * and equal labels fall back to a case-insensitive compare of value, so same-named entries
     * keep a stable order.
     */
    private static List<PickerScreen.Entry> sort(List<PickerScreen.Entry> source) {
        source.sort((first, second) -> {
            String firstLabel = first.label() == null ? "" : first.label().toLowerCase(Locale.ROOT);
            String secondLabel = second.label() == null ? "" : second.label().toLowerCase(Locale.ROOT);
            int labelOrder = firstLabel.compareTo(secondLabel);
            return labelOrder != 0 ? labelOrder : first.value().compareToIgnoreCase(second.value());
        });
        return source;
    }
}
