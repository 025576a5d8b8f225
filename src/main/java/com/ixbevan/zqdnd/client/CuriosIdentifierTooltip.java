/*
 * Adds one Curios slot line to client item tooltips, listing slot identifiers from two sources.
 * One source is the slot strings stored in the stack's own zq_dnd_curios compound. The other is
 * the registry rules for the item's id that have curios enabled and tconstruct disabled. A
 * non-empty zq_dnd_accessories compound on the stack narrows those rules to the ids it marks true.
 * Identifiers are merged with the stack's own first and duplicates dropped, then the line is
 * inserted right after the item name unless an identical line is already present.
 */
package com.ixbevan.zqdnd.client;

import com.ixbevan.zqdnd.Rule;
import com.ixbevan.zqdnd.RuleModuleSync;
import com.ixbevan.zqdnd.engine.RuleRegistry;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "zq_dnd", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CuriosIdentifierTooltip {
    private CuriosIdentifierTooltip() {
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Empty stacks never get a slot line.
        if (stack == null || stack.m_41619_()) return;

        // Slots stored on the stack itself. Each string value in the compound may list several
        // slots.
        Set<String> physicalIdentifiers = new LinkedHashSet<>();
        if (stack.m_41782_()) {
            CompoundTag root = stack.m_41783_();
            if (root != null && root.m_128425_("zq_dnd_curios", Tag.TAG_COMPOUND)) {
                CompoundTag curios = root.m_128469_("zq_dnd_curios");
                for (String key : curios.m_128431_()) physicalIdentifiers.addAll(RuleModuleSync.curiosSlots(curios.m_128461_(key)));
            }
        }

        Set<String> virtualIdentifiers = new LinkedHashSet<>();
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        boolean hasManualTags = false;
        CompoundTag manualTags = null;
        if (stack.m_41782_()) {
            CompoundTag root = stack.m_41783_();
            if (root != null && root.m_128425_("zq_dnd_accessories", Tag.TAG_COMPOUND)) {
                manualTags = root.m_128469_("zq_dnd_accessories");
                // An empty accessories compound counts as no manual tags, so every matching rule
                // applies.
                hasManualTags = manualTags != null && !manualTags.m_128456_();
            }
        }
        if (itemId != null) {
            for (Rule rule : RuleRegistry.byItemId(itemId.toString())) {
                if (!rule.curiosEnabled || rule.tconstructEnabled) continue;
                // A rule id missing from the compound reads as false, so that rule is skipped when
                // manual tags exist.
                if (hasManualTags && (manualTags == null || !manualTags.m_128471_(rule.id))) continue;
                virtualIdentifiers.addAll(RuleModuleSync.curiosSlots(rule));
            }
        }

        Set<String> identifiers = new LinkedHashSet<>(physicalIdentifiers);
        identifiers.addAll(virtualIdentifiers);
        if (identifiers.isEmpty()) return;

        // Index 1 places the line after the item name; an empty tooltip gets it at index 0.
        int insertIndex = Math.min(1, event.getToolTip().size());
        MutableComponent slotsText = Component.m_237113_("");
        int count = 0;
        for (String identifier : identifiers) {
            if (count++ > 0) {
                slotsText.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.YELLOW));
            }
            MutableComponent identifierText;
            // A blank identifier shows the backpack text. Rule-derived identifiers are always
            // shown by name, even when Curios has no such slot. Identifiers found only on the
            // stack show the backpack text unless Curios knows the slot.
            if (identifier.isBlank()) {
                identifierText = Component.m_237115_("zq_dnd.curios.backpack");
            } else if (virtualIdentifiers.contains(identifier)) {
                identifierText = localizedIdentifier(identifier);
            } else if (!isRegistered(identifier)) {
                identifierText = Component.m_237115_("zq_dnd.curios.backpack");
            } else {
                identifierText = localizedIdentifier(identifier);
            }
            slotsText.m_7220_(identifierText.m_130940_(ChatFormatting.YELLOW));
        }

        MutableComponent line = Component.m_237115_("curios.tooltip.slot")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(" ").m_130940_(ChatFormatting.GOLD))
                .m_7220_(slotsText);

        // Lines are compared as plain strings, so an identical line already in the tooltip is not
        // added again.
        boolean exists = false;
        for (Component existing : event.getToolTip()) {
            if (existing.getString().equals(line.getString())) {
                exists = true;
                break;
            }
        }
        if (!exists) event.getToolTip().add(insertIndex, line);
    }

    private static MutableComponent localizedIdentifier(String identifier) {
        String key = "curios.identifier." + identifier;
        MutableComponent localized = Component.m_237115_(key);
        // A missing translation renders as the key itself, and in that case the raw identifier is
        // shown instead.
        return localized.getString().equals(key) ? Component.m_237113_(identifier) : localized;
    }

    private static boolean isRegistered(String identifier) {
        try {
            return CuriosApi.getSlot(identifier, true).isPresent();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
