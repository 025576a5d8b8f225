package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbevan.zqdnd.client.RuleEditorScreen;
import com.ixbevan.zqdnd.engine.AccessoryChecker;
import com.ixbevan.zqdnd.engine.RuleRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * J2–J5, J8, J9: the rule-authoring packets, sent from the client through Network.CHANNEL and
 * checked on the files, the registry, the inventory and the packets sent back.
 */
class RuleAuthoringNetworkTest {
    private static final String VALID = "{\"名字\":\"测试\",\"物品\":\"%s\",\"模块顺序\":[\"trigger.attack\",\"effect.heal\"]}";
    private final List<Object> sent = new ArrayList<>();
    private Runnable stopObserving;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        TestGame.start();
        player = TestGame.player();
        stopObserving = Network.CHANNEL.observe(sent::add);
    }

    @AfterEach
    void cleanUp() throws Exception {
        stopObserving.run();
        TestGame.server().setSingleplayer(true);
        player.setPermissionLevel(4); // the level the host gives its player
        for (Path dir : List.of(dir("kubejs/zqd"), dir("kubejs/server_scripts/zq_dnd_ext"), dir("kubejs/client_scripts/zq_dnd_ext"),
                dir("kubejs/server_scripts/zq_dnd_tconstruct"))) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.filter(p -> p.getFileName().toString().matches("(material_)?i4.*")).toList()) {
                    Files.delete(file);
                }
            }
        }
        ZqDnd.reloadRules();
        player.m_150109_().m_6211_(); // getInventory, clearContent
        for (Entity entity : player.m_9236_().entities()) { // level
            if (entity instanceof ItemEntity) {
                player.m_9236_().removeEntity(entity);
            }
        }
        Network.CHANNEL.sendToServer(new Network.RequestRulesPacket()); // rebuilds the key bindings without ours
        TestGame.minecraft().m_91152_(null); // setScreen
    }

    private static Path dir(String path) throws Exception {
        return Files.createDirectories(TestGame.gameDir().resolve(path));
    }

    private static Path ruleFile(String id) throws Exception {
        return dir("kubejs/zqd").resolve(id + ".zqd");
    }

    private static void writeRule(String id, String json) throws Exception {
        Files.writeString(ruleFile(id), json, StandardCharsets.UTF_8);
    }

    private static Item item(String id) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id)); // ITEM get
    }

    /** The packets of one type seen on the channel, each re-encoded by its own encoder for reading. */
    @SuppressWarnings("unchecked")
    private <T> List<FriendlyByteBuf> seen(Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder) {
        List<FriendlyByteBuf> result = new ArrayList<>();
        for (Object message : sent) {
            if (type.isInstance(message)) {
                FriendlyByteBuf buf = new FriendlyByteBuf();
                encoder.accept((T) message, buf);
                result.add(buf);
            }
        }
        return result;
    }

    private List<FriendlyByteBuf> snapshots() {
        return seen(Network.RuleSnapshotPacket.class, Network.RuleSnapshotPacket::encode);
    }

    private static boolean tagged(ItemStack stack, String ruleId) {
        CompoundTag tag = stack.m_41783_(); // getTag
        return tag != null && tag.m_128469_("zq_dnd_accessories").m_128471_(ruleId); // getCompound, getBoolean
    }

    /** J9: RequestRules → snapshot batch; the client mirrors the files, rebinds keys, refreshes the editor. */
    @Test
    void requestRulesSendsSnapshotBatchThatTheClientMirrors() throws Exception {
        String keyRule = "{\"名字\":\"%s\",\"物品\":\"minecraft:stick\",\"模块顺序\":[\"trigger.key\",\"effect.heal\"],"
                + "\"模块参数索引\":{\"0\":[\"G\"],\"1\":[\"1\"]}}";
        writeRule("i4_key", keyRule.formatted("按键"));
        // a rule the server cannot read stands for one the client has but the server no longer sends
        Path stale = Files.createDirectory(ruleFile("i4_stale"));
        Minecraft minecraft = TestGame.minecraft();
        RuleEditorScreen editor = new RuleEditorScreen();
        minecraft.m_91152_(editor); // setScreen
        assertEquals("按键", editor.currentRule().name);
        writeRule("i4_key", keyRule.formatted("按键二"));
        sent.clear();

        Network.CHANNEL.sendToServer(new Network.RequestRulesPacket());

        List<FriendlyByteBuf> batch = snapshots();
        assertTrue(batch.size() >= 1);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < batch.size(); i++) {
            FriendlyByteBuf buf = batch.get(i);
            assertEquals(i == 0, buf.readBoolean(), "replaceCache only on the first");
            assertEquals(i == batch.size() - 1, buf.readBoolean(), "complete only on the last");
            ids.add(buf.m_130136_(128)); // readUtf
        }
        assertTrue(ids.contains("i4_key"), ids.toString());
        assertFalse(ids.contains("i4_stale"));
        assertFalse(Files.exists(stale), "the client cache was replaced");
        assertTrue(Files.readString(ruleFile("i4_key"), StandardCharsets.UTF_8).contains("trigger.key"));
        assertEquals("按键二", editor.currentRule().name, "the open editor took the synced rule");

        minecraft.m_91152_(null);
        sent.clear();
        TestGame.start().pressKey(GLFW.GLFW_KEY_A + 6); // G, bound by the synced rule
        List<FriendlyByteBuf> keys = seen(Network.KeyTriggerPacket.class, Network.KeyTriggerPacket::encode);
        assertEquals(1, keys.size());
        assertEquals("G", keys.get(0).m_130136_(128));
    }

    /** J4: SaveRule writes a valid rule, reloads and answers with a snapshot; an invalid one writes nothing. */
    @Test
    void saveRuleWritesValidRuleAndRefusesInvalidOne() throws Exception {
        Network.CHANNEL.sendToServer(new Network.SaveRulePacket("i4_save", "minecraft:diamond", VALID.formatted("minecraft:diamond"), ""));
        assertTrue(Files.exists(ruleFile("i4_save")));
        assertEquals("minecraft:diamond", RuleRegistry.get("i4_save").itemId);
        assertFalse(snapshots().isEmpty());

        sent.clear();
        String twoTriggers = "{\"名字\":\"坏\",\"物品\":\"minecraft:diamond\",\"模块顺序\":[\"trigger.attack\",\"trigger.hurt\"]}";
        Network.CHANNEL.sendToServer(new Network.SaveRulePacket("i4_bad", "", twoTriggers, ""));
        assertFalse(Files.exists(ruleFile("i4_bad")));
        assertNull(RuleRegistry.get("i4_bad"));
        assertTrue(snapshots().isEmpty());

        // an item id other than the rule's own is refused and leaves the stored file as it was
        Network.CHANNEL.sendToServer(new Network.SaveRulePacket("i4_save", "minecraft:stick", VALID.formatted("minecraft:apple"), ""));
        assertEquals("minecraft:diamond", RuleFileStore.read("i4_save").itemId);
    }

    /** J5: CreateRule makes a new file and answers; a taken id, a bad id or a bad name is refused. */
    @Test
    void createRuleWritesFileAndRepliesWithResult() throws Exception {
        Network.CHANNEL.sendToServer(new Network.CreateRulePacket(" i4_new ", "新规则"));
        assertEquals("新规则", RuleFileStore.read("i4_new").name);
        assertNotNull(RuleRegistry.get("i4_new"));
        Network.CHANNEL.sendToServer(new Network.CreateRulePacket("i4_new", "别的"));
        Network.CHANNEL.sendToServer(new Network.CreateRulePacket("i4 bad/..", "名"));
        Network.CHANNEL.sendToServer(new Network.CreateRulePacket("i4_ctl", "坏\u0001名"));
        Network.CHANNEL.sendToServer(new Network.CreateRulePacket("i4_blank", " "));

        List<FriendlyByteBuf> results = seen(Network.CreateRuleResultPacket.class, Network.CreateRuleResultPacket::encode);
        assertEquals(5, results.size());
        String[][] expected = {
            {"i4_new", "true", ""},
            {"i4_new", "false", "规则 ID 已存在：i4_new"},
            {"i4 bad/..", "false", RuleValidator.validateRuleId("i4 bad/..")},
            {"i4_ctl", "false", "显示名称不能包含控制字符"},
            {"i4_blank", "true", ""},
        };
        for (int i = 0; i < expected.length; i++) {
            FriendlyByteBuf buf = results.get(i);
            assertEquals(expected[i][0], buf.m_130136_(128));
            assertEquals(Boolean.parseBoolean(expected[i][1]), buf.readBoolean(), expected[i][0]);
            assertEquals(expected[i][2], buf.m_130136_(512));
            String json = buf.m_130136_(262144);
            assertEquals(i == 0, json.contains("新规则"), json);
        }
        assertEquals("新规则", RuleFileStore.read("i4_new").name, "an existing rule is never overwritten");
        assertFalse(Files.exists(ruleFile("i4_ctl")));
        // the code lets a blank display name fall back to the id
        assertEquals("i4_blank", RuleFileStore.read("i4_blank").name);
    }

    /** J5: DeleteRule removes the .zqd and both generated scripts. */
    @Test
    void deleteRuleRemovesFileAndGeneratedScripts() throws Exception {
        writeRule("i4_del", VALID.formatted("minecraft:apple"));
        ZqDnd.reloadRules();
        Path server = dir("kubejs/server_scripts/zq_dnd_ext").resolve("i4_del.js");
        Path client = Files.writeString(dir("kubejs/client_scripts/zq_dnd_ext").resolve("i4_del.js"), "// old");
        assertTrue(Files.exists(server));

        Network.CHANNEL.sendToServer(new Network.DeleteRulePacket("../i4_del"));
        assertTrue(Files.exists(ruleFile("i4_del")), "a bad id deletes nothing");

        Network.CHANNEL.sendToServer(new Network.DeleteRulePacket("i4_del"));
        assertFalse(Files.exists(ruleFile("i4_del")));
        assertFalse(Files.exists(server));
        assertFalse(Files.exists(client));
        assertNull(RuleRegistry.get("i4_del"));
        assertFalse(snapshots().isEmpty());
    }

    /** J3, J4: GenerateAccessory writes the rule and its script and gives a tagged item, dropped when full. */
    @Test
    void generateAccessoryWritesScriptAndGivesTaggedItem() throws Exception {
        Network.CHANNEL.sendToServer(new Network.GenerateAccessoryPacket("i4_gen", "minecraft:diamond", VALID.formatted("minecraft:diamond")));
        assertNotNull(RuleRegistry.get("i4_gen"));
        String script = Files.readString(dir("kubejs/server_scripts/zq_dnd_ext").resolve("i4_gen.js"), StandardCharsets.UTF_8);
        assertTrue(script.contains(".registerRulePlan(\"i4_gen\""), script);
        ItemStack given = player.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).findFirst().orElseThrow();
        assertTrue(given.m_150930_(item("minecraft:diamond"))); // is
        assertTrue(tagged(given, "i4_gen"));

        // the JSON must be the packet's rule: another item id is refused
        Network.CHANNEL.sendToServer(new Network.GenerateAccessoryPacket("i4_gen2", "minecraft:stick", VALID.formatted("minecraft:apple")));
        assertFalse(Files.exists(ruleFile("i4_gen2")));

        for (int i = 0; i < 36; i++) {
            player.m_150109_().f_35974_.set(i, new ItemStack(item("minecraft:stick"), 64));
        }
        Network.CHANNEL.sendToServer(new Network.GenerateAccessoryPacket("i4_gen", "minecraft:diamond", ""));
        List<ItemEntity> dropped = player.m_9236_().entities().stream()
                .filter(e -> e instanceof ItemEntity).map(e -> (ItemEntity) e).toList();
        assertEquals(1, dropped.size());
        assertTrue(tagged(dropped.get(0).m_32055_(), "i4_gen")); // getItem
    }

    /** J4, J10: AttachAccessory tags the first matching stack, which then counts as carried; not for a Tinkers rule. */
    @Test
    void attachAccessoryTagsFirstMatchingStack() throws Exception {
        writeRule("i4_att", VALID.formatted("minecraft:apple"));
        writeRule("i4_tic", "{\"名字\":\"匠魂\",\"物品\":\"minecraft:arrow\",\"匠魂启用\":true,\"匠魂材料\":[\"tconstruct:iron\"]}");
        ZqDnd.reloadRules();
        Rule rule = RuleRegistry.get("i4_att");
        assertNotNull(RuleRegistry.get("i4_tic"), RuleRegistry.errors().toString());
        List<ItemStack> items = player.m_150109_().f_35974_;
        items.set(3, new ItemStack(item("minecraft:apple")));
        items.set(5, new ItemStack(item("minecraft:apple")));
        items.set(6, new ItemStack(item("minecraft:arrow")));
        assertFalse(AccessoryChecker.has(player, rule));

        Network.CHANNEL.sendToServer(new Network.AttachAccessoryPacket("i4_att", "minecraft:apple"));
        assertTrue(tagged(items.get(3), "i4_att"));
        assertFalse(items.get(5).m_41782_(), "only the first match"); // hasTag
        assertTrue(AccessoryChecker.has(player, rule));

        Network.CHANNEL.sendToServer(new Network.AttachAccessoryPacket("i4_tic", "minecraft:arrow"));
        assertFalse(items.get(6).m_41782_());
    }

    /** J2: RuleReload needs permission level 2 or a single-player world. */
    @Test
    void ruleReloadNeedsPermissionOrSinglePlayer() throws Exception {
        TestGame.server().setSingleplayer(false);
        player.setPermissionLevel(0);
        writeRule("i4_rl", VALID.formatted("minecraft:apple"));
        Network.CHANNEL.sendToServer(new Network.RuleReloadPacket());
        assertNull(RuleRegistry.get("i4_rl"));

        player.setPermissionLevel(2);
        Network.CHANNEL.sendToServer(new Network.RuleReloadPacket());
        assertNotNull(RuleRegistry.get("i4_rl"));

        player.setPermissionLevel(0);
        TestGame.server().setSingleplayer(true);
        Files.delete(ruleFile("i4_rl"));
        Network.CHANNEL.sendToServer(new Network.RuleReloadPacket());
        assertNull(RuleRegistry.get("i4_rl"));
    }

    /** Every editing packet is refused for a player below level 2 on a multiplayer server. */
    @Test
    void editingPacketsAreRefusedWithoutPermission() throws Exception {
        writeRule("i4_keep", VALID.formatted("minecraft:apple"));
        ZqDnd.reloadRules();
        player.m_150109_().f_35974_.set(0, new ItemStack(item("minecraft:apple")));
        TestGame.server().setSingleplayer(false);
        player.setPermissionLevel(1);

        Network.CHANNEL.sendToServer(new Network.SaveRulePacket("i4_p", "", VALID.formatted("minecraft:apple"), ""));
        Network.CHANNEL.sendToServer(new Network.CreateRulePacket("i4_p", "名"));
        Network.CHANNEL.sendToServer(new Network.DeleteRulePacket("i4_keep"));
        Network.CHANNEL.sendToServer(new Network.GenerateAccessoryPacket("i4_p", "minecraft:apple", VALID.formatted("minecraft:apple")));
        Network.CHANNEL.sendToServer(new Network.AttachAccessoryPacket("i4_keep", "minecraft:apple"));
        Network.CHANNEL.sendToServer(new Network.GenerateTConstructPacket("{\"materialId\":\"i4mod:i4_p\"}", "", "", "ANY"));

        assertFalse(Files.exists(ruleFile("i4_p")));
        assertTrue(Files.exists(ruleFile("i4_keep")));
        assertEquals(1, player.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).count());
        assertFalse(player.m_150109_().f_35974_.get(0).m_41782_());
        assertFalse(Files.exists(dir("kubejs/server_scripts/zq_dnd_tconstruct").resolve("material_i4mod_i4_p.js")));
        List<FriendlyByteBuf> results = seen(Network.CreateRuleResultPacket.class, Network.CreateRuleResultPacket::encode);
        assertEquals(1, results.size());
        FriendlyByteBuf result = results.get(0);
        result.m_130136_(128);
        assertFalse(result.readBoolean());
        assertEquals("没有规则编辑权限。", result.m_130136_(512));
    }

    /** J8: GenerateTConstruct writes the material script, draft and tags, and binds the material into a rule. */
    @Test
    void generateTConstructWritesMaterialAndBindsRule() throws Exception {
        writeRule("i4_tc", VALID.formatted("minecraft:apple"));
        ZqDnd.reloadRules();
        String draft = "{\"materialId\":\" i4mod:i4_steel \",\"bookTags\":\"book/i4_metal\",\"tier\":2}";
        Path tag = dir("kubejs/data/tconstruct/tinkering/tags/materials/book").resolve("i4_metal.json");
        Path tagIndex = dir("kubejs/server_scripts/zq_dnd_tconstruct").resolve("generated_material_tags.json");
        boolean hadIndex = Files.exists(tagIndex);
        try {
            Network.CHANNEL.sendToServer(new Network.GenerateTConstructPacket(draft, "", "zq_dnd_accessories.i4_tc", "all"));

            Path scripts = dir("kubejs/server_scripts/zq_dnd_tconstruct");
            assertTrue(Files.readString(scripts.resolve("material_i4mod_i4_steel.js"), StandardCharsets.UTF_8).contains("\"i4mod:i4_steel\""));
            assertTrue(Files.readString(scripts.resolve("material_i4mod_i4_steel.json"), StandardCharsets.UTF_8).contains("book/i4_metal"));
            assertTrue(Files.readString(tag, StandardCharsets.UTF_8).contains("i4mod:i4_steel"));

            Rule bound = RuleFileStore.read("i4_tc");
            int index = bound.firstModuleIndex("special.tconstruct_material");
            assertTrue(index >= 0, bound.moduleOrder.toString());
            assertEquals(List.of("i4mod:i4_steel", "ALL"), bound.paramsAt(index));
            assertTrue(RuleRegistry.get("i4_tc").tconstructEnabled);
            assertFalse(snapshots().isEmpty());
        } finally {
            Files.deleteIfExists(tag);
            if (!hadIndex) {
                Files.deleteIfExists(tagIndex);
            }
        }
    }
}
