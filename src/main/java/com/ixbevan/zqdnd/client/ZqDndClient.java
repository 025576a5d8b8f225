/*
 * Client-side wiring for the rule system. It registers a key mapping that opens RuleEditorScreen,
 * and it sends attack and use clicks to the server as ScgunClickPacket while an item tagged
 * zqtcmagic:base/scguns is held. It also sends a KeyTriggerPacket each time a key declared by a
 * trigger.key module in the cached .zqd rule files goes down. acceptRuleSnapshot rewrites those
 * files from server data and, on the final packet, rebuilds the key table and refreshes the
 * editor, either at once or on the next tick. Static flags and counters form a small state machine
 * that runs one ability step after an origin selection screen closes, advanced every END client
 * tick by clientTick.
 */
package com.ixbevan.zqdnd.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.ixbevan.zqdnd.Network;
import com.ixbevan.zqdnd.Rule;
import com.ixbevan.zqdnd.RuleFileStore;
import com.ixbevan.zqdnd.ZqDnd;
import com.ixbevan.zqdnd.attribute.DndAbilityConfig;
import com.ixbevan.zqdnd.attribute.OriginsBridge;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Subscribed on the mod bus, so only registerKeys here handles RegisterKeyMappingsEvent; per-game
 * events live in GameEvents, which is registered without a bus argument.
 */
@Mod.EventBusSubscriber(modid = "zq_dnd", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ZqDndClient {
    /**
     * Null until registerKeys runs; clientTick checks for null so ticks before registration do
     * nothing.
     */
    private static KeyMapping OPEN;

    /**
     * Key id (trimmed, upper-cased) to GLFW key code, rebuilt by refreshBindings; when two rules
     * name the same id, the first one read keeps its code.
     */
    private static final Map<String, Integer> KEY_BINDINGS = new LinkedHashMap<>();
    /**
     * Last polled pressed state per key id, so pollConfiguredKeys can react only to the up-to-down
     * edge.
     */
    private static final Map<String, Boolean> KEY_STATE = new LinkedHashMap<>();
    /**
     * Set when a complete snapshot arrives while no RuleEditorScreen is in f_91080_; consumed on
     * the first tick where one is.
     */
    private static boolean pendingSnapshotRefresh;
    private static boolean originSelectionCycleActive;
    private static boolean dndAbilityGuiPending;
    private static boolean dndAbilityGuiOpenedForCycle;
    /**
     * Counts ticks with f_91080_ null while a step is queued; past 200 the queue is dropped
     * without running the step.
     */
    private static int dndAbilityGuiAge;
    /**
     * Must reach 5 before the queued step runs; like the age counter, it restarts whenever any
     * screen is present.
     */
    private static int dndAbilityGuiDelay;

    private ZqDndClient() {}

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        // Defaults to the O key; the two translation keys name the binding and its category.
        OPEN = new KeyMapping("key.zq_dnd.editor", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, "key.categories.zq_dnd");
        event.register(OPEN);
    }

    @Mod.EventBusSubscriber(modid = "zq_dnd", value = Dist.CLIENT)
    public static final class GameEvents {
        @SubscribeEvent
        public static void interactionKey(InputEvent.InteractionKeyMappingTriggered event) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
                return;
            }
            // Other interaction kinds, such as pick-block, are ignored.
            if (!event.isAttack() && !event.isUseItem()) {
                return;
            }
            if (!isScgunHeld(minecraft.f_91074_)) {
                return;
            }
            // Both flags are sent so the server knows which interaction fired; the event is left
            // uncanceled.
            Network.CHANNEL.sendToServer(new Network.ScgunClickPacket(event.isAttack(), event.isUseItem()));
        }

        private static boolean isScgunHeld(Player player) {
            TagKey<Item> tag =
            TagKey.m_203882_(Registries.f_256913_,
                        new ResourceLocation("zqtcmagic", "base/scguns"));
            // An item matching the tag in either the m_21205_() stack or the m_21206_() stack
            // counts.
            return player.m_21205_().m_204117_(tag) || player.m_21206_().m_204117_(tag);
        }

        @SubscribeEvent
        public static void clientTick(TickEvent.ClientTickEvent event) {
            // Only the END phase runs, so this work happens once per tick instead of twice.
            if (event.phase != TickEvent.Phase.END || OPEN == null) {
                return;
            }

            Minecraft minecraft = Minecraft.m_91087_();

            // Loops while OPEN.m_90859_() is true, constructing a new RuleEditorScreen on each
            // pass.
            while (OPEN.m_90859_()) {
                minecraft.m_91152_(new RuleEditorScreen());
            }

            // Applies a deferred snapshot refresh once the editor is present, then clears the flag
            // so it runs once.
            if (pendingSnapshotRefresh && minecraft.f_91080_ instanceof RuleEditorScreen editor) {
                pendingSnapshotRefresh = false;
                editor.refreshAfterServerSnapshot();
            }

            tickPendingDndAbilityGui(minecraft);

            pollConfiguredKeys(minecraft);
        }
    }

    public static void markOriginSelectionStarted() {
        if (!DndAbilityConfig.enabled()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof DndAbilityScreen) {
            return;
        }

        if (!originSelectionCycleActive) {
            beginOriginSelectionCycle();
        }
    }

    private static void beginOriginSelectionCycle() {
        originSelectionCycleActive = true;
        dndAbilityGuiOpenedForCycle = false;
        dndAbilityGuiPending = false;
        dndAbilityGuiAge = 0;
        dndAbilityGuiDelay = 0;
    }

    /**
     * Edge detection on screen changes: entering an origin screen (false to true) starts a new
     * cycle, and leaving one (true to false) queues the ability step; no change does nothing.
     */
    public static void onOriginScreenTransition(boolean currentOriginScreen, boolean nextOriginScreen) {
        if (!DndAbilityConfig.enabled()) {
            return;
        }

        if (!currentOriginScreen && nextOriginScreen) {
            beginOriginSelectionCycle();
            return;
        }

        if (currentOriginScreen && !nextOriginScreen) {
            queueDndAbilityGuiAfterOriginSelection();
        }
    }

    /**
     * Queues at most one step per cycle: it needs an active cycle that has neither run nor already
     * queued, a world, and no DndAbilityScreen present.
     */
    public static void queueDndAbilityGuiAfterOriginSelection() {
        if (!DndAbilityConfig.enabled()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }

        if (!originSelectionCycleActive || dndAbilityGuiOpenedForCycle || dndAbilityGuiPending) {
            return;
        }

        if (minecraft.f_91080_ instanceof DndAbilityScreen) {
            return;
        }

        dndAbilityGuiPending = true;
        dndAbilityGuiAge = 0;
        dndAbilityGuiDelay = 0;
    }

    private static void tickPendingDndAbilityGui(Minecraft minecraft) {
        if (!dndAbilityGuiPending) {
            return;
        }

        // With nothing to send through, the queue is dropped but the cycle stays active, so a
        // later queue call can still succeed.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91074_.f_108617_ == null) {
            clearDndAbilityGuiQueue();
            return;
        }

        // If the ability screen appeared by another route, the cycle counts as done.
        if (minecraft.f_91080_ instanceof DndAbilityScreen) {
            dndAbilityGuiOpenedForCycle = true;
            originSelectionCycleActive = false;
            clearDndAbilityGuiQueue();
            return;
        }

        // While the origin screen or any other screen is present, the step waits, and both
        // counters restart so the delay counts only consecutive empty ticks.
        if (OriginsBridge.isOriginSelectionScreen(minecraft.f_91080_)) {
            dndAbilityGuiAge = 0;
            dndAbilityGuiDelay = 0;
            return;
        }

        if (minecraft.f_91080_ != null) {
            dndAbilityGuiAge = 0;
            dndAbilityGuiDelay = 0;
            return;
        }

        // Compares before incrementing, so the step is abandoned on the tick after age has reached
        // 200.
        if (dndAbilityGuiAge++ >= 200) {
            originSelectionCycleActive = false;
            clearDndAbilityGuiQueue();
            return;
        }

        // Worked example: empty ticks 1 to 4 return here, and the 5th reaches 5 and runs the step.
        dndAbilityGuiDelay++;
        if (dndAbilityGuiDelay < 5) {
            return;
        }

        // Passes the fixed string to f_108617_.m_246623_, then marks the cycle done so the step
        // runs only once per cycle.
        minecraft.f_91074_.f_108617_.m_246623_("zq_dnd ability reset");
        dndAbilityGuiOpenedForCycle = true;
        originSelectionCycleActive = false;
        clearDndAbilityGuiQueue();
    }

    private static void clearDndAbilityGuiQueue() {
        dndAbilityGuiPending = false;
        dndAbilityGuiAge = 0;
        dndAbilityGuiDelay = 0;
    }

    /**
     * Unlike clearDndAbilityGuiQueue, this also ends the cycle, so queue calls are refused until a
     * new cycle begins.
     */
    public static void cancelPendingDndAbilityGui() {
        originSelectionCycleActive = false;
        clearDndAbilityGuiQueue();
    }

    /**
     * Rebuilds KEY_BINDINGS from every rule file, taking the first parameter of each trigger.key
     * module as a key id. A file that throws skips the rest of that file, but bindings already
     * added stay.
     */
    private static void refreshBindings() {
        KEY_BINDINGS.clear();
        for (Path file : ZqDnd.listRules()) {
            try {
                // The rule id is the file name minus a trailing .zqd, for example fire.zqd becomes
                // fire.
                String id = file.getFileName().toString().replaceFirst("\\.zqd$", "");
                Rule rule = RuleFileStore.read(id);
                for (int i = 0; i < rule.moduleOrder.size(); i++) {
                    String moduleId = rule.moduleOrder.get(i);
                    // canonical only rewrites legacy aliases, and none of them maps to
                    // trigger.key, so only that literal id matches.
                    if (!"trigger.key".equals(canonical(moduleId))) {
                        continue;
                    }
                    List<String> values = rule.paramsAt(i);
                    if (values.isEmpty()) {
                        continue;
                    }
                    String keyId = values.get(0).trim();
                    // Unparseable keys give -1 and are skipped.
                    int code = parseKeyCode(keyId);
                    if (code >= 0) {
                        KEY_BINDINGS.putIfAbsent(normalizeKeyId(keyId), code);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Drops pressed state for ids no longer bound, so a re-added key starts as released.
        KEY_STATE.keySet().removeIf(key -> !KEY_BINDINGS.containsKey(key));
    }

    /**
     * Holding a key sends one packet: a send happens only when it reads GLFW_PRESS now and did not
     * on the previous poll.
     */
    private static void pollConfiguredKeys(Minecraft minecraft) {
        if (minecraft.m_91268_() == null || KEY_BINDINGS.isEmpty()) {
            return;
        }

        long window = minecraft.m_91268_().m_85439_();
        List<String> ids = new ArrayList<>(KEY_BINDINGS.keySet());
        for (String keyId : ids) {
            int code = KEY_BINDINGS.get(keyId);
            boolean down = GLFW.glfwGetKey(window, code) == GLFW.GLFW_PRESS;
            boolean wasDown = KEY_STATE.getOrDefault(keyId, false);
            KEY_STATE.put(keyId, down);
            if (down && !wasDown) {
                Network.CHANNEL.sendToServer(new Network.KeyTriggerPacket(keyId));
            }
        }
    }

    /**
     * This is the id sent to the server, and it keeps any prefix: " key.keyboard.g " becomes
     * "KEY.KEYBOARD.G", while parseKeyCode strips it to find the code.
     */
    private static String normalizeKeyId(String raw) {
        return raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Handles one snapshot packet: replaceCache deletes cached .zqd files first, then the rule is
     * written if its id and JSON are non-blank. Bindings and the editor update only when complete
     * is true. Any exception ends the call, leaving whatever was already written.
     */
    public static void acceptRuleSnapshot(boolean replaceCache, boolean complete, String ruleId, String ruleJson, String langJson) {
        try {
            if (replaceCache) {
                Path dir = ZqDnd.getRuleDir();
                if (Files.exists(dir)) {
                    try (Stream<Path> stream = Files.list(dir)) {
                        // Only .zqd files are deleted, and a failure on one file does not stop the
                        // rest.
                        stream.filter(path -> path.getFileName().toString().endsWith(".zqd"))
                            .forEach(path -> {
                                try {
                                    Files.deleteIfExists(path);
                                } catch (Exception ignored) {
                                }
                            });
                    }
                }
            }

            if (ruleId != null && !ruleId.isBlank() && ruleJson != null && !ruleJson.isBlank()) {
                Path ruleDir = ZqDnd.getRuleDir().toAbsolutePath().normalize();
                // The id is resolved against the absolute rule directory and written only if the
                // result stays inside it and is not the directory itself; for example "../x"
                // resolves to the parent and is skipped.
                Path path = ruleDir.resolve(ruleId + ".zqd").normalize();
                if (path.startsWith(ruleDir) && !path.equals(ruleDir)) {
                    Files.createDirectories(ZqDnd.getRuleDir());
                    Files.writeString(path, ruleJson, StandardCharsets.UTF_8);
                }
            }

            // Partial snapshots stop here, so bindings and the editor update once, after the final
            // packet.
            if (!complete) {
                return;
            }
            refreshBindings();
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91080_ instanceof RuleEditorScreen editor) {
                editor.refreshAfterServerSnapshot();
            } else {
                pendingSnapshotRefresh = true;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps older module ids to their dotted names; any other id passes through unchanged, and null
     * becomes "".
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
     * Accepts "key.keyboard.x", "keyboard.x", "GLFW_KEY_X", a bare name, a single letter or digit,
     * or a decimal code; returns -1 when nothing matches.
     */
    private static int parseKeyCode(String raw) {
        if (raw == null) {
            return -1;
        }
        String value = raw.trim().toUpperCase(Locale.ROOT);
        // Each prefix is stripped at most once, in this order.
        if (value.startsWith("KEY.KEYBOARD.")) {
            value = value.substring("KEY.KEYBOARD.".length());
        }
        if (value.startsWith("KEYBOARD.")) {
            value = value.substring("KEYBOARD.".length());
        }
        if (value.startsWith("GLFW_KEY_")) {
            value = value.substring("GLFW_KEY_".length());
        }
        if ("ZQ_DND.KEY.TEST".equals(value)) {
            value = "O";
        }
        // Multi-word ids are dotted in the keyboard form: "key.keyboard.left.shift" is LEFT_SHIFT.
        value = value.replace('.', '_');

        if (value.length() == 1) {
            char c = value.charAt(0);
            if (c >= 'A' && c <= 'Z') {
                // GLFW letter and digit codes are contiguous, for example "C" gives GLFW_KEY_A +
                // 2.
                return GLFW.GLFW_KEY_A + (c - 'A');
            }
            if (c >= '0' && c <= '9') {
                return GLFW.GLFW_KEY_0 + (c - '0');
            }
        }

        try {
            int numeric = Integer.parseInt(value);
            // Single characters were handled above, so "5" means the 5 key, not code 5; "32" is
            // taken as a raw code and "-5" gives -1.
            return numeric >= 0 && numeric <= GLFW.GLFW_KEY_LAST ? numeric : -1;
        } catch (Exception ignored) {
        }

        // Unknown names fall to -1, so that binding is skipped.
        return switch (value) {
            case "SPACE" -> GLFW.GLFW_KEY_SPACE;
            case "ENTER", "RETURN" -> GLFW.GLFW_KEY_ENTER;
            case "TAB" -> GLFW.GLFW_KEY_TAB;
            case "ESC", "ESCAPE" -> GLFW.GLFW_KEY_ESCAPE;
            case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
            case "LEFT", "ARROW_LEFT" -> GLFW.GLFW_KEY_LEFT;
            case "RIGHT", "ARROW_RIGHT" -> GLFW.GLFW_KEY_RIGHT;
            case "UP", "ARROW_UP" -> GLFW.GLFW_KEY_UP;
            case "DOWN", "ARROW_DOWN" -> GLFW.GLFW_KEY_DOWN;
            case "LEFT_SHIFT", "LSHIFT" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "RIGHT_SHIFT", "RSHIFT" -> GLFW.GLFW_KEY_RIGHT_SHIFT;
            case "LEFT_CONTROL", "LCTRL", "LCONTROL" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "RIGHT_CONTROL", "RCTRL", "RCONTROL" -> GLFW.GLFW_KEY_RIGHT_CONTROL;
            case "LEFT_ALT", "LALT" -> GLFW.GLFW_KEY_LEFT_ALT;
            case "RIGHT_ALT", "RALT" -> GLFW.GLFW_KEY_RIGHT_ALT;
            default -> -1;
        };
    }
}
