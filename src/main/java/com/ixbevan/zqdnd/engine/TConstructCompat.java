/*
 * Decides whether Tinkers' Construct items match a rule's material list, and collects the
 * materials on a player's equipped items. An item counts as a tool only through reflection against
 * the mod's IModifiable and ToolDefinition types, which are resolved once and cached in static
 * fields. Its materials come from the tic_materials string list in the stack's tag, trimmed and
 * lower-cased. matches runs the rule checks, the tool test, the tag read and matchesMaterials in
 * that order. collectEquippedMaterialEntries and equippedFingerprint walk the same hand, armour
 * and Curios slots; the first builds MaterialEntry records and the second folds those stacks into
 * an int hash.
 */
package com.ixbevan.zqdnd.engine;

import com.mojang.logging.LogUtils;
import com.ixbevan.zqdnd.Rule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class TConstructCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final String MOD_ID = "tconstruct";
    public static final String MATERIALS_TAG = "tic_materials";

    /**
     * Written only after all three handles below are set, and volatile, so a thread that reads
     * true also sees them. It stays false after a failed lookup, so the lookup is tried again on
     * the next call.
     */
    private static volatile boolean reflectionReady;
    private static Class<?> modifiableClass;
    private static Method getToolDefinition;
    private static Method definitionHasMaterials;

    private TConstructCompat() {
    }

    public static boolean isLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    /**
     * The rule checks run first, so a disabled or empty rule returns false without touching the
     * mod list or reflection.
     */
    public static boolean matches(ItemStack stack, Rule rule) {
        if (stack == null || stack.m_41619_() || rule == null || !rule.tconstructEnabled || rule.tconstructMaterials.isEmpty()) {
            return false;
        }
        return isLoaded() && isMaterialBearing(stack) && matchesMaterials(materials(stack), rule);
    }

    /**
     * Any tconstructMatchMode other than ALL (compared ignoring case), null included, falls
     * through to any-match. In ALL mode a blank entry in the rule's list makes the whole match
     * fail, because containsMaterial gives false for it; in any-match mode such an entry is just
     * skipped. Example: with actual {tconstruct:iron, tconstruct:wood} and rule [Tconstruct:Iron,
     * tconstruct:gold], any-match is true and ALL is false.
     */
    public static boolean matchesMaterials(Set<String> actualMaterials, Rule rule) {
        if (actualMaterials == null || actualMaterials.isEmpty() || rule == null || !rule.tconstructEnabled || rule.tconstructMaterials.isEmpty()) {
            return false;
        }
        if ("ALL".equalsIgnoreCase(rule.tconstructMatchMode)) {
            for (String expected : rule.tconstructMaterials) {
                if (!containsMaterial(actualMaterials, expected)) {
                    return false;
                }
            }
            return true;
        }
        for (String expected : rule.tconstructMaterials) {
            if (containsMaterial(actualMaterials, expected)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMaterialBearing(ItemStack stack) {
        return stack != null && !stack.m_41619_() && isLoaded() && isMaterialBearingInternal(stack);
    }

    /**
     * Any Throwable is logged at debug level and reported as false, so the stack is treated as an
     * ordinary item. That includes a failed class lookup or an exception from the invoked methods.
     */
    private static boolean isMaterialBearingInternal(ItemStack stack) {
        try {
            initReflection();
            if (modifiableClass == null || getToolDefinition == null || definitionHasMaterials == null) {
                return false;
            }
            Item item = stack.m_41720_();
            if (!modifiableClass.isInstance(item)) {
                return false;
            }
            Object definition = getToolDefinition.invoke(item);
            return definition != null && Boolean.TRUE.equals(definitionHasMaterials.invoke(definition));
        } catch (Throwable exception) {
            LOGGER.debug("读取 TConstruct Modifiable 定义失败", exception);
            return false;
        }
    }

    /**
     * Double-checked: the unlocked read serves the common case, and the locked re-read stops two
     * threads from both resolving the handles. Classes load with initialize=false, so their static
     * initialisers do not run here.
     */
    private static void initReflection() throws ReflectiveOperationException {
        if (reflectionReady) {
            return;
        }
        synchronized (TConstructCompat.class) {
            if (reflectionReady) {
                return;
            }
            modifiableClass = Class.forName("slimeknights.tconstruct.library.tools.item.IModifiable", false, TConstructCompat.class.getClassLoader());
            getToolDefinition = modifiableClass.getMethod("getToolDefinition");
            Class<?> definitionClass = Class.forName("slimeknights.tconstruct.library.tools.definition.ToolDefinition", false, TConstructCompat.class.getClassLoader());
            definitionHasMaterials = definitionClass.getMethod("hasMaterials");
            reflectionReady = true;
        }
    }

    public static Set<String> materials(ItemStack stack) {
        if (!isMaterialBearing(stack)) {
            return Set.of();
        }
        return readMaterialTags(stack);
    }

    /**
     * Does not repeat the reflective tool check, so callers must do it first. Entries are trimmed,
     * lower-cased with Locale.ROOT, and blanks are dropped. The LinkedHashSet removes duplicates
     * while keeping list order, e.g. [" Tconstruct:Iron ", "tconstruct:iron"] gives
     * {tconstruct:iron}.
     */
    private static Set<String> readMaterialTags(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
            return Set.of();
        }
        CompoundTag tag = stack.m_41783_();
        // Only a list of strings is read.
        if (tag == null || !tag.m_128425_(MATERIALS_TAG, Tag.TAG_LIST)) {
            return Set.of();
        }
        ListTag list = tag.m_128437_(MATERIALS_TAG, Tag.TAG_STRING);
        if (list.isEmpty()) {
            return Set.of();
        }
        Set<String> result = new LinkedHashSet<>();
        for (int index = 0; index < list.size(); index++) {
            String id = list.m_128778_(index).trim().toLowerCase(Locale.ROOT);
            if (!id.isBlank()) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * The expected value is normalised like the tag entries, so matching ignores case. "x#*"
     * matches only variants of x, an exact id matches itself, and an id without # also matches its
     * variants. With actual {tconstruct:iron#alt}, tconstruct:iron and tconstruct:iron#* are true,
     * and tconstruct:iron#other is false.
     */
    private static boolean containsMaterial(Set<String> actual, String expectedRaw) {
        String expected = expectedRaw == null ? "" : expectedRaw.trim().toLowerCase(Locale.ROOT);
        if (expected.isBlank()) {
            return false;
        }
        // "material#*" matches any variant of the material
        if (expected.endsWith("#*")) {
            // A plain tconstruct:iron entry with no variant does not satisfy tconstruct:iron#*.
            String parent = expected.substring(0, expected.length() - 2);
            for (String value : actual) {
                if (value.startsWith(parent + "#")) {
                    return true;
                }
            }
            return false;
        }
        if (actual.contains(expected)) {
            return true;
        }
        if (!expected.contains("#")) {
            for (String value : actual) {
                if (value.startsWith(expected + "#")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The entry order is fixed: main hand, off hand, head, chest, legs and feet, then each Curios
     * slot type by index. The list is empty when the mod is absent.
     */
    public static List<MaterialEntry> collectEquippedMaterialEntries(ServerPlayer player) {
        List<MaterialEntry> result = new ArrayList<>();
        if (player == null || !isLoaded()) {
            return result;
        }
        addEntry(result, player.m_21205_(), "hand:main");
        addEntry(result, player.m_21206_(), "hand:off");
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            addEntry(result, player.m_6844_(slot), "equipment:" + slot.m_20751_());
        }
        // Entries added before a Curios failure stay, because the lambda writes straight into
        // result. The failure is only logged at debug level with the player's UUID.
        try {
            CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
                for (Map.Entry<String, ICurioStacksHandler> entry : handler.getCurios().entrySet()) {
                    ICurioStacksHandler stacks = entry.getValue();
                    for (int index = 0; index < stacks.getSlots(); index++) {
                        addEntry(result, stacks.getStacks().getStackInSlot(index), "curios:" + entry.getKey() + ":" + index);
                    }
                }
            });
        } catch (Throwable exception) {
            LOGGER.debug("读取 TConstruct Curios 饰品状态失败：{}", player.m_20148_(), exception);
        }
        return result;
    }

    /**
     * A tool whose tag yields no materials gets no entry.
     */
    private static void addEntry(List<MaterialEntry> entries, ItemStack stack, String location) {
        if (!isMaterialBearing(stack)) {
            return;
        }
        Set<String> materials = readMaterialTags(stack);
        if (!materials.isEmpty()) {
            entries.add(new MaterialEntry(stack, location, materials));
        }
    }

    /**
     * Walks the same slots as collectEquippedMaterialEntries, folding each part in as hash = 31 *
     * hash + part. Curios keys and indices are folded in too, so moving a tool between Curios
     * slots changes the result. With all six hand and armour parts 0 and no Curios handler, the
     * result is 31^6 = 887503681. Different equipment can still give an equal value.
     */
    public static int equippedFingerprint(ServerPlayer player) {
        int hash = 1;
        if (player == null) {
            return hash;
        }
        hash = 31 * hash + stackFingerprint(player.m_21205_());
        hash = 31 * hash + stackFingerprint(player.m_21206_());
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            hash = 31 * hash + stackFingerprint(player.m_6844_(slot));
        }
        try {
            LazyOptional<ICuriosItemHandler> optional = CuriosApi.getCuriosInventory(player);
            ICuriosItemHandler handler = optional.orElse(null);
            if (handler != null) {
                for (Map.Entry<String, ICurioStacksHandler> entry : handler.getCurios().entrySet()) {
                    hash = 31 * hash + entry.getKey().hashCode();
                    ICurioStacksHandler stacks = entry.getValue();
                    for (int index = 0; index < stacks.getSlots(); index++) {
                        hash = 31 * hash + index;
                        hash = 31 * hash + stackFingerprint(stacks.getStacks().getStackInSlot(index));
                    }
                }
            }
        } catch (Throwable exception) {
            hash = 31 * hash + 17;
        }
        return hash;
    }

    /**
     * Gives 0 for an empty stack, and for anything that is not a tool with a tic_materials list.
     * The cheap tag check runs before the reflective one. The hash uses the raw string list, so
     * the order and case of entries count here even though readMaterialTags normalises them.
     */
    private static int stackFingerprint(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_(MATERIALS_TAG, Tag.TAG_LIST)) {
            return 0;
        }
        if (!isMaterialBearing(stack)) {
            return 0;
        }
        int hash = 1;
        ResourceLocation id = stack.m_41720_() == null ? null : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        hash = 31 * hash + (id == null ? 0 : id.hashCode());
        hash = 31 * hash + tag.m_128437_(MATERIALS_TAG, Tag.TAG_STRING).hashCode();
        return hash;
    }

    public static void logUnavailable(String ruleId) {
        if (!isLoaded()) {
            LOGGER.warn("规则 {} 使用 special.tconstruct_material，但 Tinkers' Construct 当前未加载。该规则不会匹配任何匠魂物品。", ruleId);
        }
    }

    public record MaterialEntry(ItemStack stack, String location, Set<String> materials) {
    }
}
