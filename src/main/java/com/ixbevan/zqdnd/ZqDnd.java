/*
 * Acts as the mod entry point and holds shared helpers for rule bindings on item stacks and for
 * generated KubeJS scripts. The constructor wires up registration, listeners, the rule engine and
 * networking, then creates the kubejs working folders, loads rules and writes a cache for each
 * one. The stack helpers use two NBT compounds: zq_dnd_accessories holds explicit per-rule flags
 * that override automatic binding, and zq_dnd_curios maps a rule's curios tag to its slots. The
 * cache helpers turn .zqd files from kubejs/zqd into scripts under server_scripts/zq_dnd_ext and
 * client_scripts/zq_dnd_ext.
 */
package com.ixbevan.zqdnd;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.ixbevan.zqdnd.attribute.DndAbilityConfig;
import com.ixbevan.zqdnd.engine.PlayerRuleState;
import com.ixbevan.zqdnd.engine.RuleEngine;
import com.ixbevan.zqdnd.engine.RuleEngineAccess;
import com.ixbevan.zqdnd.engine.RuleRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.SlotContext;

@Mod(ZqDnd.MOD_ID)
public final class ZqDnd {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final String MOD_ID = "zq_dnd";
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    /**
     * Registered as zq_dnd:test_accessory with default properties; it reaches the game only
     * because the constructor attaches ITEMS to the mod bus.
     */
    public static final RegistryObject<Item> TEST_ACCESSORY = ITEMS.register("test_accessory", () -> new Item(new Item.Properties()));

    /**
     * The item register, ability config and capability registration go on the mod bus, while
     * entity attachment, PlayerRuleState's handlers and a RuleEngine instance go on the Forge bus.
     * Rules are loaded and cached only after the folders are created.
     */
    public ZqDnd() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(bus);
        DndAbilityConfig.register(bus);
        bus.addListener(PlayerRuleState::registerCapabilities);
        MinecraftForge.EVENT_BUS.addGenericListener(Entity.class, PlayerRuleState::attach);
        MinecraftForge.EVENT_BUS.register(PlayerRuleState.class);
        MinecraftForge.EVENT_BUS.register(new RuleEngine());
        RuleEngineAccess.init();
        Network.init();
        createFolders();
        RuleRegistry.reload();
        generateAllRuleCaches();
    }

    private void createFolders() {
        Path root = FMLPaths.GAMEDIR.get().resolve("kubejs");
        try {
            Files.createDirectories(root.resolve("zqd"));
            Files.createDirectories(root.resolve("server_scripts").resolve("zq_dnd_ext"));
            Files.createDirectories(root.resolve("client_scripts").resolve("zq_dnd_ext"));
        } catch (IOException e) {
            // Only a warning is logged and start-up continues; the cache writes later create their
            // own parent directories.
            LOGGER.warn("创建 ZQ DND 工作目录失败", e);
        }
    }

    /**
     * An explicit flag decides the result outright. Otherwise the rule must exist, must not be
     * tconstructEnabled, must match the stack's item id, and must use acquisitionMode auto in any
     * letter case. For example, an untagged stack of the rule's item with mode AUTO gives true,
     * but a stack flagged for a different rule gives false.
     */
    public static boolean hasTag(ItemStack stack, String ruleId) {
        if (stack == null || stack.m_41619_() || ruleId == null || ruleId.isBlank()) {
            return false;
        }
        Boolean explicit = explicitAccessoryTag(stack, ruleId);
        if (explicit != null) {
            return explicit;
        }
        // 没有显式标记时，仅自动取得模式的规则对其绑定物品生效。
        Rule rule = RuleRegistry.get(ruleId);
        if (rule == null || rule.tconstructEnabled) {
            return false;
        }
        if (!matchesRuleItem(stack, rule)) {
            return false;
        }
        return "auto".equalsIgnoreCase(rule.acquisitionMode);
    }

    private static boolean matchesRuleItem(ItemStack stack, Rule rule) {
        // A blank itemId or the wildcard * never matches here, so such rules can bind only through
        // flags or curios data. Otherwise the trimmed itemId is compared with the full namespaced
        // key, such as minecraft:diamond.
        if (stack == null || stack.m_41619_() || rule == null || rule.itemId == null || rule.itemId.isBlank() || "*".equals(rule.itemId)) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return key != null && rule.itemId.trim().equals(key.toString());
    }

    /**
     * Marks ruleId true in zq_dnd_accessories and records it under zq_dnd_accessory only when that
     * check fails, so an earlier non-blank value is kept. Because explicitAccessoryTag treats a
     * non-empty flag set as complete, tagging one rule makes every untagged rule read as
     * explicitly false on this stack.
     */
    public static void tag(ItemStack stack, String ruleId) {
        if (stack == null || stack.m_41619_() || ruleId == null || ruleId.isBlank()) {
            return;
        }
        CompoundTag root = stack.m_41784_();
        CompoundTag tags = root.m_128469_("zq_dnd_accessories");
        tags.m_128379_(ruleId, true);
        root.m_128365_("zq_dnd_accessories", tags);
        if (!root.m_128441_("zq_dnd_accessory") || root.m_128461_("zq_dnd_accessory").isBlank()) {
            root.m_128359_("zq_dnd_accessory", ruleId);
        }
    }

    /**
     * The curios step is skipped, leaving only the accessory flag, when curios is disabled or when
     * the effective tag or normalized slot is blank. Otherwise the slot is stored under the tag id
     * in zq_dnd_curios, replacing any slot stored before for that tag.
     */
    public static void tag(ItemStack stack, Rule rule) {
        if (rule == null) {
            return;
        }
        tag(stack, rule.id);
        if (!rule.curiosEnabled) {
            return;
        }
        String tagId = RuleModuleSync.effectiveCuriosTag(rule);
        if (tagId.isBlank()) {
            return;
        }
        String slotId = RuleModuleSync.normalizeCuriosSlots(rule.curiosSlot);
        if (slotId.isBlank()) {
            return;
        }
        CompoundTag root = stack.m_41784_();
        CompoundTag curios = root.m_128469_("zq_dnd_curios");
        curios.m_128359_(tagId, slotId);
        root.m_128365_("zq_dnd_curios", curios);
    }

    public static boolean matchesCuriosSlot(ItemStack stack, String slotId) {
        return matchesCuriosSlotInternal(stack, slotId);
    }

    /**
     * Tests the stack against the concrete slot identifier of the given Curios slot context.
     */
    public static boolean matchesCuriosSlot(SlotContext slotContext, ItemStack stack) {
        if (slotContext == null) {
            return false;
        }
        return matchesCuriosSlotInternal(stack, slotContext.identifier());
    }

    /**
     * Returns true at the first enabled, non-tconstruct rule for the slot that has an explicit
     * true flag, has stored curios slots that include the slot, or matches the item id; unlike
     * hasTag, no acquisition mode is checked. Both #curios:ring and curios:ring reduce to ring
     * before the lookup.
     */
    private static boolean matchesCuriosSlotInternal(ItemStack stack, String slotId) {
        if (stack == null || stack.m_41619_() || slotId == null || slotId.isBlank()) {
            return false;
        }
        String normalizedSlot = slotId.trim();
        if (normalizedSlot.startsWith("#curios:")) {
            normalizedSlot = normalizedSlot.substring("#curios:".length()).trim();
        } else if (normalizedSlot.startsWith("curios:")) {
            normalizedSlot = normalizedSlot.substring("curios:".length()).trim();
        }
        if (normalizedSlot.isBlank()) {
            return false;
        }
        CompoundTag root = stack.m_41782_() ? stack.m_41783_() : null;
        CompoundTag curios = root != null && root.m_128425_("zq_dnd_curios", Tag.TAG_COMPOUND) ? root.m_128469_("zq_dnd_curios") : null;
        for (Rule rule : RuleRegistry.byCuriosSlot(normalizedSlot)) {
            if (!rule.curiosEnabled || rule.tconstructEnabled) {
                continue;
            }
            Boolean explicit = explicitAccessoryTag(stack, rule.id);
            // 物品被明确标记为不带该规则时，不因槽位相同而生效。
            if (Boolean.FALSE.equals(explicit)) {
                continue;
            }
            if (Boolean.TRUE.equals(explicit)) {
                return true;
            }
            String tagId = RuleModuleSync.effectiveCuriosTag(rule);
            if (curios != null && !tagId.isBlank() && curios.m_128441_(tagId)
                    && RuleModuleSync.curiosSlots(curios.m_128461_(tagId)).contains(normalizedSlot)) {
                return true;
            }
            if (matchesRuleItem(stack, rule)) {
                return true;
            }
        }
        return false;
    }

    public static Boolean manualAccessoryTagState(ItemStack stack, String ruleId) {
        return explicitAccessoryTag(stack, ruleId);
    }

    /**
     * Has three results. It gives null when there is no usable stack, tag or non-empty flag
     * compound, so callers fall back to automatic rules. It gives false when flags exist but none
     * is a byte entry for ruleId, and otherwise the stored value.
     */
    private static Boolean explicitAccessoryTag(ItemStack stack, String ruleId) {
        if (stack == null || stack.m_41619_() || ruleId == null || ruleId.isBlank() || !stack.m_41782_()) {
            return null;
        }
        CompoundTag root = stack.m_41783_();
        if (root == null || !root.m_128425_("zq_dnd_accessories", Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag tags = root.m_128469_("zq_dnd_accessories");
        if (tags.m_128456_()) {
            return null;
        }
        if (!tags.m_128425_(ruleId, Tag.TAG_BYTE)) {
            return false;
        }
        return tags.m_128471_(ruleId);
    }

    public static Rule readRulePublic(String ruleId) {
        return RuleRegistry.get(ruleId);
    }

    public static Path getRuleDir() {
        return FMLPaths.GAMEDIR.get().resolve("kubejs").resolve("zqd");
    }

    public static Path getCacheDir() {
        return FMLPaths.GAMEDIR.get().resolve("kubejs").resolve("server_scripts").resolve("zq_dnd_ext");
    }

    public static Path getClientCacheDir() {
        return FMLPaths.GAMEDIR.get().resolve("kubejs").resolve("client_scripts").resolve("zq_dnd_ext");
    }

    /**
     * The suffix check is case-sensitive, and a missing folder or other I/O error yields an empty
     * list instead of an exception.
     */
    public static List<Path> listRules() {
        try (Stream<Path> stream = Files.list(getRuleDir())) {
            return stream
                    .filter(p -> p.getFileName().toString().endsWith(".zqd"))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Reloading must come first because the cache pass iterates RuleRegistry.all().
     */
    public static void reloadRules() {
        RuleRegistry.reload();
        generateAllRuleCaches();
    }

    /**
     * Only rules whose <id>.zqd exists and is non-empty are rebuilt, and a failure is counted
     * without stopping the loop. The server script is written first, so a rule that fails
     * validation leaves its client file untouched, and a blank client script deletes the stale
     * client file.
     */
    private static void generateAllRuleCaches() {
        int generated = 0;
        int failed = 0;
        for (Rule rule : RuleRegistry.all()) {
            if (rule == null || rule.id == null || rule.id.isBlank()) {
                continue;
            }
            try {
                Path source = getRuleDir().resolve(rule.id + ".zqd");
                if (Files.exists(source) && Files.size(source) > 0L) {
                    generateExtension(rule);
                    Path client = getClientCacheDir().resolve(rule.id + ".js");
                    String clientScript = KubeJsGenerator.generateClient(rule);
                    if (clientScript != null && !clientScript.isBlank()) {
                        Files.createDirectories(client.getParent());
                        Files.writeString(client, clientScript, StandardCharsets.UTF_8,
                                StandardOpenOption.CREATE,
                                StandardOpenOption.TRUNCATE_EXISTING,
                                StandardOpenOption.WRITE);
                    } else {
                        Files.deleteIfExists(client);
                    }
                    generated++;
                    LOGGER.info("ZQ DND 自动生成规则缓存：{}", rule.id);
                }
            } catch (Exception e) {
                failed++;
                LOGGER.warn("ZQ DND 自动生成规则缓存失败：{}", rule.id, e);
            }
        }
        LOGGER.info("ZQ DND 规则缓存初始化完成：生成 {} 个，失败 {} 个。", generated, failed);
    }

    /**
     * Deleting a file that is already missing is not an error, but other I/O failures propagate to
     * the caller.
     */
    public static void deleteGeneratedArtifacts(String ruleId) throws IOException {
        if (ruleId == null || ruleId.isBlank()) {
            return;
        }
        Files.deleteIfExists(getCacheDir().resolve(ruleId + ".js"));
        Files.deleteIfExists(getClientCacheDir().resolve(ruleId + ".js"));
    }

    /**
     * The id drops a trailing .zqd, so fire_ring.zqd becomes fire_ring. Validation errors are
     * joined with the full-width semicolon into one IOException, and a top-level value that is not
     * a JSON object makes Gson throw. The registry is reloaded before the write, and only the
     * server script is produced.
     */
    public static String generateCache(Path file) throws IOException {
        String id = file.getFileName().toString().replaceFirst("\\.zqd$", "");
        JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        Rule rule = RuleParser.parse(id, json);
        List<String> errors = RuleValidator.validate(rule);
        if (!errors.isEmpty()) {
            throw new IOException(String.join("；", errors));
        }
        RuleRegistry.reload();
        return generateExtension(rule);
    }

    /**
     * Validation here also covers callers that pass a rule directly. The method then overwrites
     * <id>.js in the server cache folder and returns that path as text.
     */
    public static String generateExtension(Rule rule) throws IOException {
        if (rule == null) {
            throw new IOException("规则为空");
        }
        List<String> errors = RuleValidator.validate(rule);
        if (!errors.isEmpty()) {
            throw new IOException(String.join("；", errors));
        }
        Path server = getCacheDir().resolve(rule.id + ".js");
        Files.createDirectories(server.getParent());
        Files.writeString(server, KubeJsGenerator.generateExtension(rule), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
        return server.toString();
    }
}
