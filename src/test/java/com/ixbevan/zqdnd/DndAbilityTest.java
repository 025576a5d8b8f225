/*
 * Exercises the D&D ability points through a running test game: the /zq_dnd ability command, the
 * allocation screen's buttons, the network packets, the Origins snapshot and the config modifiers.
 * It also checks DndAbilityAllocation's budget arithmetic directly. restore runs before and after
 * each test, so the shared player starts every test with no saved keys, no origins, all six values
 * at 10 and no open screen. The helpers capture console output, read the open screen's rendered
 * text, click buttons by widget index, and run a mixin handler as its target would run it once
 * merged.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbevan.zqdnd.attribute.DndAbilityAllocation;
import com.ixbevan.zqdnd.attribute.OriginsBridge;
import com.ixbevan.zqdnd.client.DndAbilityScreen;
import com.ixbevan.zqdnd.mixin.AltOriginGuiLifecycleMixin;
import com.ixbevan.zqdnd.mixin.ChooseOriginScreenMixin;
import com.ixbevan.zqdnd.mixin.WaitForNextLayerScreenMixin;
import com.ixbevan.zqdnd.mixin.ZqDndMixinConfigPlugin;

import io.github.apace100.origins.component.OriginComponent;
import io.github.apace100.origins.origin.Impact;
import io.github.apace100.origins.origin.Origin;
import io.github.apace100.origins.registry.ModComponents;
import io.github.apace100.origins.screen.ChooseOriginScreen;
import io.github.apace100.origins.screen.WaitForNextLayerScreen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.host.IntegratedHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** J20 and J21: the D&D ability points as a player uses them. */
class DndAbilityTest {
    /**
     * Layer ids for the origin components built here. The race-extra test fills them one at a
     * time.
     */
    private static final ResourceLocation ORIGIN_LAYER = new ResourceLocation("origins", "origin");
    private static final ResourceLocation CLASS_LAYER = new ResourceLocation("origins", "class");
    /**
     * Holds merged handler methods, keyed by mixin class name plus handler name, so each merged
     * class is defined only once. Defining the same class name twice in one loader would fail.
     */
    private static final Map<String, Method> MERGED = new HashMap<>();

    @BeforeEach
    @AfterEach
    void restore() {
        ServerPlayer player = TestGame.player();
        ModComponents.ORIGIN.attach(player, null);
        ModList.setLoaded("origins", false);
        // Removes the allocation flag, the saved total and every origin snapshot field, so a
        // snapshot from one test cannot feed the next.
        for (String key : new String[]{"zq_dnd:dnd_ability_allocated", "zq_dnd:dnd_ability_total_points",
                "zq_dnd:origin_snapshot_valid", "zq_dnd:origin_snapshot_count", "zq_dnd:origin_snapshot_impact"}) {
            player.getPersistentData().m_128473_(key); // remove
        }
        // Ten in each of the six slots is the baseline, which spends nothing from the 2-point
        // budget.
        DndAbilityAllocation.applyBaseValues(player, new int[]{10, 10, 10, 10, 10, 10});
        // Closes any screen, so text() and button() only see screens that the test itself opens.
        TestGame.minecraft().m_91152_(null); // setScreen
    }

    @Test
    void abilityCommandSetsLocksAppliesResetsAndRefuses() {
        IntegratedHost host = TestGame.start();
        ServerPlayer player = TestGame.player();
        // At baseline the budget is 2. Raising to 14 spends 1+1+2+2 = 6, so it is refused, while
        // 12 spends exactly 2.
        assertTrue(out(() -> host.sendCommand("/zq_dnd ability set li_liang 14")).contains("[failure] D&D 属性点不足。"), "14 spends 6 of 2");
        // A successful set prints nothing to the console.
        assertEquals("", out(() -> host.sendCommand("/zq_dnd ability set li_liang 12")));
        assertEquals(12, DndAbilityAllocation.readBaseValues(player)[0]);
        assertTrue(out(() -> host.sendCommand("/zq_dnd ability set dex 12")).contains("[failure] 未知 D&D 属性：dex"));
        // The lower bound of 8 is enforced by the argument parser before any budget check.
        assertTrue(out(() -> host.sendCommand("/zq_dnd ability set li_liang 7")).contains("[failure] Integer must not be less than 8"));
        // Failed commands leave the stored value at 12.
        assertEquals(12, DndAbilityAllocation.readBaseValues(player)[0]);

        assertFalse(DndAbilityAllocation.isAllocated(player));
        // lock only sets the allocated flag. apply then replaces all six values in order.
        host.sendCommand("/zq_dnd ability lock");
        assertTrue(DndAbilityAllocation.isAllocated(player));
        host.sendCommand("/zq_dnd ability apply 12 10 10 9 8 10");
        assertArrayEquals(new int[]{12, 10, 10, 9, 8, 10}, DndAbilityAllocation.readBaseValues(player));
        // Eighteen in every slot far exceeds the budget, so the command is refused and the earlier
        // values stay.
        assertTrue(out(() -> host.sendCommand("/zq_dnd ability apply 18 18 18 18 18 18")).contains("[failure] D&D 属性点不足。"));
        assertArrayEquals(new int[]{12, 10, 10, 9, 8, 10}, DndAbilityAllocation.readBaseValues(player));

        // The bare command opens the screen on the client, which text() reads.
        host.sendCommand("/zq_dnd ability");
        // 2 points, 12 spends 2, 9 and 8 give 3 back.
        assertTrue(text().containsAll(List.of("Points left: 3", "12", "9", "8", "Mod -1")), text().toString());
        // reset puts every value back to 10 and refreshes the screen, leaving the full 2 points.
        host.sendCommand("/zq_dnd ability reset");
        assertArrayEquals(new int[]{10, 10, 10, 10, 10, 10}, DndAbilityAllocation.readBaseValues(player));
        assertTrue(text().contains("Points left: 2"));

        MinecraftServer server = TestGame.server();
        // The server's own command source is not a player, so the command fails with the
        // player-only message.
        assertTrue(out(() -> server.m_129892_().m_230957_(server.m_129893_(), "zq_dnd ability lock")) // getCommands, performPrefixedCommand, createCommandSourceStack
                .contains("[failure] 该指令只能由玩家执行。"));
    }

    @Test
    void screenButtonsFollowTheBudgetAndConfirmReachesTheServer() {
        // Starts from ten in every slot with 2 points left.
        TestGame.start().sendCommand("/zq_dnd ability reset");
        // Widgets: slot i has minus 2i and plus 2i+1 (slots: li_liang, min_jie, ti_zhi, ...), confirm 12.
        click(1);
        click(1);
        // A button is disabled once its next step costs more than is left.
        assertFalse(button(1).f_93623_, "12 -> 13 costs 2, none left");
        assertFalse(button(5).f_93623_, "ti_zhi 10 -> 11 costs 1, none left");
        // Widget 2 is slot 1's minus button. Lowering min_jie to 9 refunds one point.
        click(2);
        assertTrue(button(5).f_93623_, "min_jie 9 gave one back");
        // Widget 5 is slot 2's plus button, which spends the refunded point. The stored server
        // values change with each click, as the next assertion reads them directly.
        click(5);
        assertArrayEquals(new int[]{12, 11, 10, 9, 10, 10}, DndAbilityAllocation.readBaseValues(TestGame.player()));
        List<String> text = text();
        assertTrue(text.containsAll(List.of("Points left: 0", "Race extra: 0", "Mod +1", "Mod -1", "12", "11", "9")), text.toString());

        // Widget 12 is confirm. It closes the screen and marks the player allocated while keeping
        // the values.
        click(12);
        assertNull(TestGame.minecraft().f_91080_);
        assertArrayEquals(new int[]{12, 11, 10, 9, 10, 10}, DndAbilityAllocation.readBaseValues(TestGame.player()));
        assertTrue(DndAbilityAllocation.isAllocated(TestGame.player()));
    }

    @Test
    void originsGiveRaceExtraPointsAndFallBackWithoutThem() {
        IntegratedHost host = TestGame.start();
        ServerPlayer player = TestGame.player();
        // The component has both layers, but only the origin layer is set at first.
        OriginComponent origins = new OriginComponent(ORIGIN_LAYER, CLASS_LAYER);
        ModComponents.ORIGIN.attach(player, origins);
        origins.setOrigin(ORIGIN_LAYER, new Origin(new ResourceLocation("origins", "elytrian"), Impact.MEDIUM));
        host.sendCommand("/zq_dnd ability reset");
        assertTrue(text().containsAll(List.of("Points left: 2", "Race extra: 0")), "one layer still empty");

        // With both layers filled the snapshot is complete, so it now gives race extra points.
        origins.setOrigin(CLASS_LAYER, new Origin(new ResourceLocation("origins", "merling"), Impact.LOW));
        host.sendCommand("/zq_dnd ability reset");
        // 2 + max(0, 3 * 2 - (2 + 1))
        assertTrue(text().containsAll(List.of("Points left: 5", "Race extra: 3")), text().toString());

        // Detaching origins leaves the last complete snapshot saved on the player, so the total
        // stays.
        ModComponents.ORIGIN.attach(player, null);
        host.sendCommand("/zq_dnd ability reset");
        assertTrue(text().containsAll(List.of("Points left: 5", "Race extra: 3")), "last complete snapshot");
        // Without the valid flag the saved snapshot is ignored, and the total falls back to the
        // base 2.
        player.getPersistentData().m_128473_("zq_dnd:origin_snapshot_valid"); // remove
        host.sendCommand("/zq_dnd ability reset");
        assertTrue(text().containsAll(List.of("Points left: 2", "Race extra: 0")), text().toString());
    }

    @Test
    void configModifierLinesMapOntoTargetsAndReloadReMaps() throws Exception {
        IntegratedHost host = TestGame.start();
        // Edits the mod's common config on disk. The original text is written back in finally, so
        // later tests see the normal config.
        Path file = host.gameDir().resolve("config/zq_dnd-common.toml");
        String original = Files.readString(file);
        ModConfig config = ModLoadingContext.get().getConfigs().stream()
                .filter(c -> c.getModId().equals("zq_dnd")).findFirst().orElseThrow();
        AttributeInstance health = TestGame.player().m_21051_(Attributes.f_22276_); // getAttribute MAX_HEALTH
        try {
            // Replaces li_liang's modifier list with a single max-health line.
            edit(file, original, "\"minecraft:generic.max_health:addition 2\"");
            config.reload();
            host.sendCommand("/zq_dnd ability set li_liang 12");
            assertEquals(24.0, health.m_22135_()); // getValue: 20 + 2 * (12 - 10)
            // With li_liang at 12, subtracting 1 per point gives 20 - 2 = 18. The reload alone
            // re-maps the modifier, with no new command.
            edit(file, original, "\"minecraft:generic.max_health:subtract 1\"");
            config.reload();
            assertEquals(18.0, health.m_22135_());
        } finally {
            Files.writeString(file, original);
            config.reload();
        }
        // Once the original config is restored, the extra modifier is gone and health is back at
        // the base 20.
        assertEquals(20.0, health.m_22135_());
    }

    @Test
    void abilityPacketsOpenChangeConfirmAndCloseTheScreen() {
        ServerPlayer player = TestGame.player();
        Minecraft minecraft = TestGame.minecraft();
        // Each packet and its reply take effect within the call, as the assertions right after
        // show. An open request answers with the ability screen.
        Network.CHANNEL.sendToServer(new Network.DndAbilityOpenRequestPacket());
        assertInstanceOf(DndAbilityScreen.class, minecraft.f_91080_);
        // Thirteen needs 4 of the 2 points, so the change is refused and the value stays at 10.
        Network.CHANNEL.sendToServer(new Network.DndAbilityChangePacket(new int[]{13, 10, 10, 10, 10, 10}, 1));
        assertEquals(10, DndAbilityAllocation.readBaseValues(player)[0], "13 costs 4 of 2");
        Network.CHANNEL.sendToServer(new Network.DndAbilityChangePacket(new int[]{12, 10, 10, 10, 10, 10}, 2));
        assertEquals(12, DndAbilityAllocation.readBaseValues(player)[0]);
        // Change results keep the screen open, while confirm results close it whether or not they
        // are accepted.
        assertInstanceOf(DndAbilityScreen.class, minecraft.f_91080_, "a change result keeps the screen");

        // No allocation and no complete origins: refused, and the result still closes the screen.
        Network.CHANNEL.sendToServer(new Network.DndAbilityConfirmPacket(new int[]{11, 10, 10, 10, 10, 10}));
        assertNull(minecraft.f_91080_);
        assertFalse(DndAbilityAllocation.isAllocated(player));
        assertEquals(12, DndAbilityAllocation.readBaseValues(player)[0]);

        // A single-layer component with one origin set counts as complete, which raises the total
        // to 5.
        OriginComponent origins = new OriginComponent(ORIGIN_LAYER);
        origins.setOrigin(ORIGIN_LAYER, new Origin(new ResourceLocation("origins", "human"), Impact.NONE));
        ModComponents.ORIGIN.attach(player, origins);
        Network.CHANNEL.sendToServer(new Network.DndAbilityOpenRequestPacket());
        assertTrue(text().contains("Points left: 3"), text().toString()); // 2 + 3, 12 spends 2
        // Thirteen spends 4 and 9 refunds 1, so the net of 3 fits within 5 and the confirm is
        // accepted.
        Network.CHANNEL.sendToServer(new Network.DndAbilityConfirmPacket(new int[]{13, 10, 10, 9, 10, 10}));
        assertNull(minecraft.f_91080_);
        assertTrue(DndAbilityAllocation.isAllocated(player));
        assertArrayEquals(new int[]{13, 10, 10, 9, 10, 10}, DndAbilityAllocation.readBaseValues(player));
    }

    @Test
    void choosingAnOriginOpensTheAbilityScreen() throws Exception {
        IntegratedHost host = TestGame.start();
        Minecraft minecraft = host.minecraft();
        // With origins marked loaded, the mixin config plugin agrees to apply both origin screen
        // mixins.
        ModList.setLoaded("origins", true);
        ZqDndMixinConfigPlugin plugin = new ZqDndMixinConfigPlugin();
        assertTrue(plugin.shouldApplyMixin("io.github.apace100.origins.screen.ChooseOriginScreen", ChooseOriginScreenMixin.class.getName()));
        assertTrue(plugin.shouldApplyMixin("io.github.apace100.origins.screen.WaitForNextLayerScreen", WaitForNextLayerScreenMixin.class.getName()));
        // Sets li_liang to 12, so the reset that follows origin selection can be seen.
        host.sendCommand("/zq_dnd ability set li_liang 12");

        // Origins: choose (HEAD of openNextLayerScreen), wait, the last layer done (TAIL of openSelection).
        ChooseOriginScreen choose = new ChooseOriginScreen(List.of(ORIGIN_LAYER), 0);
        minecraft.m_91152_(choose);
        // Runs the mixin handler as it would run at the HEAD of openNextLayerScreen, before the
        // real method is called.
        handler(ChooseOriginScreenMixin.class, "zqDnd$markOriginSelectionStarted", choose, new CallbackInfo("openNextLayerScreen", false));
        choose.openNextLayerScreen();
        WaitForNextLayerScreen wait = assertInstanceOf(WaitForNextLayerScreen.class, minecraft.f_91080_);
        wait.openSelection();
        // Runs the TAIL handler after the real openSelection, marking the last layer as done.
        handler(WaitForNextLayerScreenMixin.class, "zqDnd$onOriginSelectionFinished", wait, new CallbackInfo("openSelection", false));
        // After four ticks no screen is open yet. One more tick opens the ability screen with the
        // values reset.
        host.tick(4);
        assertNull(minecraft.f_91080_);
        host.tick();
        assertInstanceOf(DndAbilityScreen.class, minecraft.f_91080_);
        assertEquals(10, DndAbilityAllocation.readBaseValues(TestGame.player())[0], "zq_dnd ability reset");

        // Another origin GUI, seen at the HEAD of Minecraft.setScreen: entering then leaving it.
        minecraft.m_91152_(null);
        host.sendCommand("/zq_dnd ability set li_liang 12");
        // Opening and then closing another origin GUI through setScreen, with the lifecycle
        // handler run first, also ends with the ability screen and a reset.
        setScreen(minecraft, new ChooseOriginScreen(List.of(ORIGIN_LAYER), 0));
        setScreen(minecraft, null);
        host.tick(5);
        assertInstanceOf(DndAbilityScreen.class, minecraft.f_91080_);
        assertEquals(10, DndAbilityAllocation.readBaseValues(TestGame.player())[0]);
    }

    @Test
    void budgetRulesCostsRefundsLimitsAndLiveEdits() {
        // Costs: 11 and 12 cost 1 each, 13 and 14 cost 2 each; refunds below 10.
        assertEquals(6, DndAbilityAllocation.spentForValue(14));
        // Raising from 12 to 13 costs 2.
        assertEquals(2, DndAbilityAllocation.costToIncrease(new int[]{12, 10, 10, 10, 10, 10}, 0));
        // A budget of 2 plus the 2 refunded by the 8 leaves 4.
        assertEquals(4, DndAbilityAllocation.remaining(2, new int[]{8, 10, 10, 10, 10, 10}));
        assertEquals(2 + 3, DndAbilityAllocation.totalPoints(new OriginsBridge.Snapshot(true, 2, 3)));
        // Limits.
        assertFalse(DndAbilityAllocation.canIncrease(Integer.MAX_VALUE, new int[]{200, 8, 8, 8, 8, 8}, 0));
        // Eight is the floor, so it cannot be lowered.
        assertFalse(DndAbilityAllocation.canDecrease(new int[]{8, 10, 10, 10, 10, 10}, 0));
        // Thirteen already spends 4 of 2, so raising any other slot is refused too.
        assertFalse(DndAbilityAllocation.canIncrease(2, new int[]{13, 10, 10, 10, 10, 10}, 1), "over budget blocks every raise");
        // validate rejects a value below 8, and also an array that does not hold six values.
        assertFalse(DndAbilityAllocation.validate(100, new int[]{7, 10, 10, 10, 10, 10}));
        assertFalse(DndAbilityAllocation.validate(100, new int[]{10, 10, 10, 10, 10}));
        // Live edits of an over-budget allocation: only lowering that spends less.
        int[] over = {14, 10, 10, 10, 10, 10};
        // From an over-budget 14, lowering to 13 is accepted because it spends less and raises
        // nothing else.
        assertTrue(DndAbilityAllocation.canAcceptLiveEdit(2, over, new int[]{13, 10, 10, 10, 10, 10}));
        assertFalse(DndAbilityAllocation.canAcceptLiveEdit(2, over, new int[]{13, 11, 10, 10, 10, 10}));
        // An unchanged allocation is not an accepted edit.
        assertFalse(DndAbilityAllocation.canAcceptLiveEdit(2, over, over.clone()));
        // An allocated player without origins keeps the saved total; a lost one is rebuilt from what is spent.
        ServerPlayer player = TestGame.player();
        // Stores 7 as the player's saved total.
        DndAbilityAllocation.markAllocated(player, 7);
        assertEquals(7, DndAbilityAllocation.totalPointsForPlayer(player, OriginsBridge.Snapshot.unavailable()));
        // With the saved total removed, the total is rebuilt from what the values spend: 14 spends
        // 6.
        player.getPersistentData().m_128473_("zq_dnd:dnd_ability_total_points"); // remove
        DndAbilityAllocation.applyBaseValues(player, over);
        assertEquals(6, DndAbilityAllocation.totalPointsForPlayer(player, OriginsBridge.Snapshot.unavailable()));
        // A null player gets the base total of 2.
        assertEquals(2, DndAbilityAllocation.totalPointsForPlayer(null, OriginsBridge.Snapshot.unavailable()));
    }

    private static String out(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Command feedback from the test host is printed to System.out, so replacing it captures
        // the feedback. The old stream is restored in finally even if the action throws.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static List<String> text() {
        return TestGame.minecraft().f_91080_.renderText(0, 0);
    }

    private static Button button(int index) {
        // Indexes the screen's renderables. The cast expects a Button at that index.
        return (Button) assertInstanceOf(DndAbilityScreen.class, TestGame.minecraft().f_91080_).renderables().get(index);
    }

    private static void click(int index) {
        Button button = button(index);
        // Clicks one pixel inside the button's top-left corner with mouse button 0.
        TestGame.minecraft().f_91080_.m_6375_(button.m_252754_() + 1, button.m_252907_() + 1, 0); // mouseClicked at getX, getY
    }

    private static void edit(Path file, String original, String liLiangModifiers) throws Exception {
        // Replaces the first modifiers list that starts with a melee_damage entry, up to its
        // closing bracket. The assertion below fails the test if no such list is found.
        String marked = original.replaceFirst("modifiers = \\[\"puffish_attributes:melee_damage[^\\]]*\\]",
                "modifiers = [" + liLiangModifiers + "]");
        assertFalse(marked.equals(original));
        Files.writeString(file, marked);
    }

    /** Minecraft.setScreen with AltOriginGuiLifecycleMixin's HEAD handler run first, as Mixin would. */
    private static void setScreen(Minecraft minecraft, Screen screen) throws Exception {
        // Calls the handler first and then the real setScreen, in the order a HEAD injection
        // gives.
        handler(AltOriginGuiLifecycleMixin.class, "zqDnd$onScreenChange", minecraft, screen, new CallbackInfo("m_91152_", false));
        minecraft.m_91152_(screen);
    }

    /**
     * Runs a mixin handler as it runs once merged into its target: the handler's code, with
     * `this` being the target instance. Its body is copied into a static method taking the target.
     */
    private static void handler(Class<?> mixin, String name, Object target, Object... args) throws Exception {
        Method method = MERGED.get(mixin.getName() + name);
        if (method == null) {
            ClassNode node = new ClassNode();
            try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
                // Reads the mixin's own compiled class from its resource.
                new ClassReader(in).accept(node, 0);
            }
            MethodNode handler = node.methods.stream().filter(m -> m.name.equals(name)).findFirst().orElseThrow();
            // Making the handler static and prepending an Object parameter puts the target in
            // local slot 0, where `this` was. For example,
            // (Lnet/minecraft/client/gui/screens/Screen;…)V becomes
            // (Ljava/lang/Object;Lnet/minecraft/client/gui/screens/Screen;…)V.
            handler.access = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
            handler.desc = "(Ljava/lang/Object;" + handler.desc.substring(1);
            // The local variable table and the annotations are dropped, since they describe the
            // old signature.
            handler.localVariables = null;
            handler.visibleAnnotations = null;
            handler.invisibleAnnotations = null;
            ClassNode merged = new ClassNode();
            // The new class is named after the mixin with a "$Merged" suffix and sits in the same
            // package.
            merged.visit(node.version, Opcodes.ACC_PUBLIC, node.name + "$Merged", null, "java/lang/Object", null);
            merged.methods.add(handler);
            // COMPUTE_MAXS recomputes the stack and local sizes for the changed descriptor.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            merged.accept(writer);
            // privateLookupIn defines the class in the mixin's package and loader, so the
            // handler's references resolve as they would from the mixin.
            Class<?> type = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(writer.toByteArray());
            // The merged class declares only this one method.
            method = type.getDeclaredMethods()[0];
            MERGED.put(mixin.getName() + name, method);
        }
        // Puts the target first, then the handler's own arguments.
        Object[] all = new Object[args.length + 1];
        all[0] = target;
        System.arraycopy(args, 0, all, 1, args.length);
        method.invoke(null, all);
    }
}
