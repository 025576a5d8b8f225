/*
 * Drives the client screens as a user would: key O, clicks on visible text, typed text and key
 * presses on the shared integrated host. The tests then check rule files, the registry, the
 * inventory and the editor's draft. The rule helper writes a .zqd file, reloads and records the
 * id. After each test, cleanUp closes the screen and deletes each recorded rule and its generated
 * script. It also empties the inventory, removes the lang file and reloads. The last test posts an
 * ItemTooltipEvent directly and checks which tooltip lines remain.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbevan.zqdnd.client.ConfirmScreen;
import com.ixbevan.zqdnd.client.CuriosAdapterScreen;
import com.ixbevan.zqdnd.client.PickerScreen;
import com.ixbevan.zqdnd.client.RuleEditorScreen;
import com.ixbevan.zqdnd.client.RuleManagerScreen;
import com.ixbevan.zqdnd.client.TConstructAdapterScreen;
import com.ixbevan.zqdnd.client.VariablePickerScreen;
import com.ixbevan.zqdnd.engine.PlayerRuleState;
import com.ixbevan.zqdnd.engine.RuleRegistry;
import com.ixbevan.zqdnd.engine.RuleRuntime;
import com.ixbevan.zqdnd.engine.ZqDndStateSync;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.fml.host.IntegratedHost;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J4–J8, J15, J24: the client screens driven by key, clicks and typing, and the item tooltips. */
class ScreensTest {
    /**
     * Every test runs against the same started game; nothing is restarted between tests.
     */
    private final IntegratedHost host = TestGame.start();
    /**
     * Ids to delete after the test, whether the rule was written directly or created through the
     * manager.
     */
    private final List<String> written = new ArrayList<>();

    @AfterEach
    void cleanUp() throws Exception {
        // Closes any open screen first, so the next test starts from no screen before key O.
        host.minecraft().m_91152_(null); // setScreen
        for (String id : written) {
            RuleFileStore.delete(id);
            Files.deleteIfExists(host.gameDir().resolve("kubejs/server_scripts/zq_dnd_ext/" + id + ".js"));
        }
        // Every slot is set to the empty stack, since several tests place diamonds or paper in
        // slots 0 and 1.
        TestGame.player().m_150109_().f_35974_.replaceAll(s -> ItemStack.f_41583_); // getInventory, items
        Files.deleteIfExists(host.gameDir().resolve("kubejs/assets/zq_dnd/lang/zh_cn.json"));
        ZqDnd.reloadRules();
    }

    private void rule(String id, String json) throws Exception {
        // The id is recorded before the file is written, so cleanup deletes it even if the write
        // or the reload fails.
        written.add(id);
        Files.createDirectories(ZqDnd.getRuleDir());
        Files.writeString(ZqDnd.getRuleDir().resolve(id + ".zqd"), json, StandardCharsets.UTF_8);
        ZqDnd.reloadRules();
    }

    private Screen screen() {
        return host.minecraft().f_91080_; // screen
    }

    /**
     * Fails with the screen's rendered text, built only on failure, so a missing label is easy to
     * trace.
     */
    private void click(String text) {
        assertTrue(screen().clickText(text), () -> text + " not on " + screen().renderText(-1, -1));
    }

    /** Key O, then the editor's Rules button and the rule's row: the editor shows that rule. */
    private RuleEditorScreen openEditorOn(String name) {
        host.pressKey(GLFW.GLFW_KEY_O);
        host.tick();
        assertInstanceOf(RuleEditorScreen.class, screen());
        click("Rules");
        assertInstanceOf(RuleManagerScreen.class, screen());
        click(name);
        return assertInstanceOf(RuleEditorScreen.class, screen());
    }

    /**
     * Reads the rule file from disk, so the assertions check what Save actually wrote rather than
     * the draft.
     */
    private String file(String id) throws Exception {
        return Files.readString(RuleFileStore.path(id), StandardCharsets.UTF_8);
    }

    /** J4 and the variable picker: add a module, pick a variable into it, save, generate, attach. */
    @Test
    void editorAddsModulePicksVariableSavesGeneratesAndAttaches() throws Exception {
        // The rule's item is a diamond; the diamond placed in slot 0 below is what Attach tags.
        rule("i5_edit", "{\"名字\":\"I5 Edit\",\"物品\":\"minecraft:diamond\",\"模块顺序\":[\"trigger.attack\"]}");
        RuleEditorScreen editor = openEditorOn("I5 Edit");
        assertEquals("i5_edit", editor.currentRule().id);

        click("Effect");
        // Adds the module that shows up as effect.attribute_add in the module order below.
        click("增加属性");
        click("Var");
        assertInstanceOf(VariablePickerScreen.class, screen());
        // Before searching, the variable list shows an entry containing "lights", and the search
        // then hides it.
        assertTrue(screen().renderText(-1, -1).contains("lights"));
        click("Name or ID"); // the search box
        screen().typeText("health");
        // One tick lets the typed search refilter the list before the rendered text is checked.
        host.tick();
        assertFalse(screen().renderText(-1, -1).contains("lights"), "the search filters the list");
        click("zq_health");
        // Back in the same editor: its init ran again, yet the draft and the pick are kept.
        assertTrue(screen() == editor && editor.renderText(-1, -1).contains("zq_health"));
        assertEquals(List.of("trigger.attack", "effect.attribute_add"), editor.currentRule().moduleOrder);
        click("zq_health"); // the parameter box: Delete edits the text, not the module list
        host.pressKey(GLFW.GLFW_KEY_END);
        host.pressKey(GLFW.GLFW_KEY_DELETE);
        assertEquals(List.of("trigger.attack", "effect.attribute_add"), editor.currentRule().moduleOrder);

        click("Save");
        assertTrue(file("i5_edit").contains("zq_health"), file("i5_edit"));

        ServerPlayer player = TestGame.player();
        player.m_150109_().f_35974_.set(0, new ItemStack(Items.f_42415_)); // getInventory, items, DIAMOND
        // Attach tags the stack in slot 0 with the rule id.
        click("Attach");
        assertTrue(ZqDnd.hasTag(player.m_150109_().f_35974_.get(0), "i5_edit"));

        click("Generate");
        assertTrue(Files.isRegularFile(host.gameDir().resolve("kubejs/server_scripts/zq_dnd_ext/i5_edit.js")));
        // Two tagged stacks: the diamond tagged by Attach plus the one item that Generate added.
        assertEquals(2, player.m_150109_().f_35974_.stream() // the generated item joins the inventory
                .filter(s -> ZqDnd.hasTag(s, "i5_edit")).mapToInt(ItemStack::m_41613_).sum()); // getCount
    }

    /** J4 dialogs: no trigger asks before saving; Escape with changes asks; both keep the typed draft. */
    @Test
    void noTriggerAndUnsavedDialogsKeepTheTypedDraft() throws Exception {
        // The empty module order gives the rule no trigger, which is what makes Save open a
        // confirmation.
        rule("i5_dlg", "{\"名字\":\"I5 Dialog\",\"物品\":\"minecraft:diamond\",\"模块顺序\":[]}");
        RuleEditorScreen editor = openEditorOn("I5 Dialog");
        // Clicking the name box focuses it, and End moves the caret after the existing name before
        // typing.
        click("I5 Dialog"); // the name box
        host.pressKey(GLFW.GLFW_KEY_END);
        editor.typeText(" Two");
        click("Save");
        assertInstanceOf(ConfirmScreen.class, screen());
        // The confirmation's own Save button, which writes the draft despite the missing trigger.
        click("Save");
        assertTrue(file("i5_dlg").contains("I5 Dialog Two"), file("i5_dlg"));

        click("I5 Dialog Two");
        host.pressKey(GLFW.GLFW_KEY_END);
        editor.typeText("x");
        // The unsaved "x" makes Escape ask before closing; Save and close then leaves no screen
        // open.
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(ConfirmScreen.class, screen());
        click("Save and close");
        assertNull(screen());
        assertTrue(file("i5_dlg").contains("I5 Dialog Twox"), file("i5_dlg"));
    }

    /** J4 description mode: typed language keys survive the language buttons and the acquisition buttons. */
    @Test
    void descriptionModeKeepsTypedLanguageKeys() throws Exception {
        rule("i5_lang", "{\"名字\":\"I5 Lang\",\"物品\":\"minecraft:diamond\",\"模块顺序\":[\"trigger.attack\"]}");
        RuleEditorScreen editor = openEditorOn("I5 Lang");
        // Switches the editor to description mode, where the lore key boxes appear.
        click("Description");
        click("dnd.i5_lang.desc.1"); // the lore key box shows its end
        host.pressKey(GLFW.GLFW_KEY_END);
        editor.typeText("x");
        click("Save language");
        // The box showed the key without its item.zq_dnd. prefix; the saved key gets the prefix
        // back with the typed x.
        assertEquals(List.of("item.zq_dnd.i5_lang.desc.1x"), editor.currentRule().langLoreKeys);
        host.pressKey(GLFW.GLFW_KEY_END);
        editor.typeText("y");
        // Auto keeps the further typed y instead of regenerating the key.
        click("Auto");
        assertEquals(List.of("item.zq_dnd.i5_lang.desc.1xy"), editor.currentRule().langLoreKeys);
    }

    /** J5: the manager creates a rule, refuses an existing id and deletes the current rule. */
    @Test
    void managerCreatesRefusesExistingAndDeletes() throws Exception {
        // This rule is created through the manager instead of rule(), so it is recorded here for
        // cleanup.
        written.add("i5_made");
        host.pressKey(GLFW.GLFW_KEY_O);
        click("Rules");
        // The first Tab focuses the id box and the second the name box.
        host.pressKey(GLFW.GLFW_KEY_TAB);
        screen().typeText("i5_made");
        host.pressKey(GLFW.GLFW_KEY_TAB);
        screen().typeText("I5 Made");
        click("Create");
        RuleEditorScreen editor = assertInstanceOf(RuleEditorScreen.class, screen());
        assertTrue(Files.isRegularFile(RuleFileStore.path("i5_made")));
        assertEquals("i5_made", editor.currentRule().id);

        click("Rules");
        host.pressKey(GLFW.GLFW_KEY_TAB);
        screen().typeText("i5_made");
        // A second Create with the same id is refused: the manager stays open and the editor's
        // status line reports that the rule exists.
        click("Create");
        assertInstanceOf(RuleManagerScreen.class, screen());
        assertTrue(editor.renderText(-1, -1).contains("Status: Rule i5_made exists"));

        // Deleting asks first; the file is gone only after the dialog's Delete.
        click("Delete Current");
        assertInstanceOf(ConfirmScreen.class, screen());
        click("Delete");
        assertFalse(Files.exists(RuleFileStore.path("i5_made")));

        // A created rule the client has no file of yet, then a sync without it: the editor moves on.
        rule("i5_other", "{\"名字\":\"I5 Other\",\"物品\":\"minecraft:diamond\",\"模块顺序\":[\"trigger.attack\"]}");
        // Sets the editor as the screen directly, so the result packet below reaches it without
        // going through the manager.
        host.minecraft().m_91152_(editor);
        // A created-rule result for an id that has no file, carrying its JSON, which the editor
        // switches to at once.
        Network.CHANNEL.send(PacketDistributor.PLAYER.with(TestGame::player), new Network.CreateRuleResultPacket("i5_ghost", true, "",
                "{\"名字\":\"I5 Ghost\",\"物品\":\"minecraft:diamond\",\"模块顺序\":[\"trigger.attack\"]}"));
        assertEquals("i5_ghost", editor.currentRule().id);
        // The resulting rule sync lacks i5_ghost, and the editor reports the sync instead of
        // keeping the missing rule.
        Network.CHANNEL.sendToServer(new Network.RequestRulesPacket());
        assertTrue(editor.renderText(-1, -1).contains("Status: Rules synced"), editor.renderText(-1, -1).toString());
    }

    /** J6: the inventory picker (searched) replaces the item; the attribute picker fills a parameter. */
    @Test
    void pickersWriteThePickBack() throws Exception {
        rule("i5_pick", "{\"名字\":\"I5 Pick\",\"物品\":\"minecraft:diamond\",\"模块顺序\":[\"trigger.attack\"]}");
        TestGame.player().m_150109_().f_35974_.set(0, new ItemStack(Items.f_42415_)); // getInventory, items, DIAMOND
        TestGame.player().m_150109_().f_35974_.set(1, new ItemStack(Items.f_42516_)); // PAPER: the host syncs both to the client
        RuleEditorScreen editor = openEditorOn("I5 Pick");
        click("Item");
        PickerScreen picker = assertInstanceOf(PickerScreen.class, screen());
        // Tab focuses the picker's search box; with "paper" typed, the diamond entry disappears
        // after a tick.
        host.pressKey(GLFW.GLFW_KEY_TAB);
        picker.typeText("paper");
        host.tick();
        assertFalse(picker.renderText(-1, -1).contains("minecraft:diamond"));
        click("minecraft:paper");
        assertEquals("minecraft:paper", editor.currentRule().itemId);

        click("Effect");
        click("增加属性");
        // The default value box shows 1; End and a typed 5 make it 15, which must survive the
        // attribute pick.
        click("1"); // the value box
        host.pressKey(GLFW.GLFW_KEY_END);
        editor.typeText("5");
        click("Pick");
        assertInstanceOf(PickerScreen.class, screen());
        host.pressKey(GLFW.GLFW_KEY_TAB);
        screen().typeText("max_health");
        host.tick();
        click("minecraft:generic.max_health");
        // The pick fills the attribute id at parameter 0 and leaves the typed 15 at parameter 1.
        assertEquals(List.of("minecraft:generic.max_health", "15"), editor.currentRule().paramsAt(1), "the typed value is kept");
        assertEquals("minecraft:paper", editor.currentRule().itemId);
    }

    /** J7: two slots picked, Curios enabled and saved: the rule holds special.curios with both slots. */
    @Test
    void curiosAdapterAddsSlotsEnablesAndSaves() throws Exception {
        rule("i5_cur", "{\"名字\":\"I5 Curios\",\"物品\":\"minecraft:diamond\",\"模块顺序\":[\"trigger.attack\"]}");
        RuleEditorScreen editor = openEditorOn("I5 Curios");
        click("Curios");
        assertInstanceOf(CuriosAdapterScreen.class, screen());
        // Each slot goes through its own search: Add Slot, Tab to the search box, type, tick to
        // filter, then click the result.
        for (String slot : new String[]{"ring", "necklace"}) {
            click("Add Slot");
            host.pressKey(GLFW.GLFW_KEY_TAB);
            screen().typeText(slot);
            host.tick();
            click(slot);
        }
        TestGame.player().m_150109_().f_35974_.set(0, new ItemStack(Items.f_42516_)); // PAPER, synced to the client
        // A tick lets the paper reach the client inventory before the item picker opens.
        host.tick();
        click("Pick Item");
        click("minecraft:paper");
        click("Enable Curios");
        // Saving here writes straight to the registry, which is why RuleRegistry is checked rather
        // than the editor draft.
        click("Save Rule");
        Rule saved = RuleRegistry.get("i5_cur");
        assertEquals("minecraft:paper", saved.itemId);
        assertTrue(saved.curiosEnabled);
        assertEquals(List.of("ring", "necklace"), saved.curiosSlotIds);
        assertTrue(saved.moduleOrder.contains("special.curios"));
        // Back returns to the same editor object, whose draft now carries the Curios flag.
        click("Back");
        assertTrue(screen() == editor && editor.currentRule().curiosEnabled);
    }

    /** J8: an input item and a rule picked, then Generate and Bind: the material files from that item. */
    @Test
    void tinkersAdapterGeneratesMaterialAndBindsIt() throws Exception {
        rule("i5_tic", "{\"名字\":\"I5 Tinkers\",\"物品\":\"minecraft:diamond\",\"模块顺序\":[\"trigger.attack\"]}");
        TestGame.player().m_150109_().f_35974_.set(0, new ItemStack(Items.f_42415_));
        openEditorOn("I5 Tinkers");
        click("Tinkers");
        assertInstanceOf(TConstructAdapterScreen.class, screen());
        click("Pick Item");
        click("minecraft:diamond");
        click("Pick Rule");
        click("I5 Tinkers");
        // The adapter writes its material files into this folder.
        Path dir = host.gameDir().resolve("kubejs/server_scripts/zq_dnd_tconstruct");
        // Notes whether the shared tags file already existed, so cleanup removes it only if this
        // test created it.
        boolean hadTags = Files.exists(dir.resolve("generated_material_tags.json"));
        click("Generate and Bind");
        try {
            // The picked item survives the rule pick: material id and recipe come from it.
            Path js = dir.resolve("material_zq_dnd_minecraft_diamond.js");
            // The file name and the recipe carry minecraft:diamond, so the item pick was not
            // replaced by the rule pick.
            assertTrue(Files.readString(js).contains(".addMaterialRecipes(\"minecraft:diamond\""));
            assertTrue(Files.isRegularFile(dir.resolve("material_zq_dnd_minecraft_diamond.json")));
        } finally {
            Files.deleteIfExists(dir.resolve("material_zq_dnd_minecraft_diamond.js"));
            Files.deleteIfExists(dir.resolve("material_zq_dnd_minecraft_diamond.json"));
            if (!hadTags) Files.deleteIfExists(dir.resolve("generated_material_tags.json"));
        }
    }

    /** J15: the server's state sync reaches ClientRuleState and the editor's info panel shows it. */
    @Test
    void runtimeLineShowsSyncedRuleState() throws Exception {
        rule("i5_state", "{\"名字\":\"I5 State\",\"物品\":\"minecraft:diamond\",\"模块顺序\":[\"trigger.attack\"]}");
        ServerPlayer player = TestGame.player();
        // Creates runtime state for the rule directly on the server; nothing has to fire.
        RuleRuntime runtime = PlayerRuleState.get(player).getOrCreate("i5_state");
        runtime.setCooldownRemaining(40);
        runtime.setResourceCounter(3);
        // Pushes the state to the client before the editor opens, so the info panel has something
        // to show.
        ZqDndStateSync.sync(player, true);
        RuleEditorScreen editor = openEditorOn("I5 State");
        // Charge and reaction were never set, so they read 0.
        assertTrue(editor.renderText(-1, -1).contains("Cooldown 40, counter 3, charge 0, reaction 0"));
        // Resets the shared runtime so later tests do not see a cooldown or counter from here.
        runtime.setCooldownRemaining(0);
        runtime.setResourceCounter(0);
    }

    /** J24: a tagged item's tooltip gets its Curios slot line and lore; legacy summary lines go. */
    @Test
    void tooltipAddsSlotLineAndLoreAndStripsLegacyLines() throws Exception {
        Path lang = host.gameDir().resolve("kubejs/assets/zq_dnd/lang/zh_cn.json");
        Files.createDirectories(lang.getParent());
        // Writes a lang entry for the lore key; cleanUp deletes this file.
        Files.writeString(lang, "{\"item.zq_dnd.i5_tip.desc.1\":\"I5 lore\"}", StandardCharsets.UTF_8);
        rule("i5_tip", "{\"名字\":\"I5 Tip\",\"物品\":\"minecraft:apple\",\"模块顺序\":[\"trigger.attack\"],"
                + "\"Curios启用\":true,\"Curios槽位\":\"ring\",\"Lang描述\":[\"item.zq_dnd.i5_tip.desc.1\"]}");
        ItemStack stack = new ItemStack(Items.f_42410_); // APPLE
        ZqDnd.tag(stack, RuleRegistry.get("i5_tip"));
        // A name line, two legacy summary lines and the lore text as a plain literal, which the
        // handler should remove.
        List<Component> lines = new ArrayList<>(List.of(Component.m_237113_("Apple"), // literal
                Component.m_237113_("Buff: Enabled."), Component.m_237113_("间隔：20 tick。"), Component.m_237113_("I5 lore")));
        // Posts the tooltip event directly with the client player, instead of hovering the item on
        // a screen.
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, host.minecraft().f_91074_, lines));
        List<String> text = lines.stream().map(Component::getString).toList();
        // Only the name is kept; the slot line and the lore line are appended, and their getString
        // gives the keys shown here.
        assertEquals(List.of("Apple", "curios.tooltip.slot ring", "item.zq_dnd.i5_tip.desc.1"), text);
    }
}
