/*
 * Edits the curios settings of the rule open in a parent RuleEditorScreen (slot list, derived tag
 * and item id) and then sends that rule to the server. The three edit boxes are built once in init
 * and reused, while layout rebuilds the widget list and the custom button list each time it runs,
 * after toggles, saves and returns from child screens. Clicks are matched against the button list
 * and dispatched by action string in handle. Every action reads or writes the same Rule object the
 * parent holds, so edits show in the editor even before saving. With any other parent, currentRule
 * is null and toggle and save do nothing.
 */
package com.ixbevan.zqdnd.client;

import com.ixbevan.zqdnd.Network;
import com.ixbevan.zqdnd.Rule;
import com.ixbevan.zqdnd.RuleFileStore;
import com.ixbevan.zqdnd.RuleModuleSync;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class CuriosAdapterScreen extends Screen {
    /**
     * A button drawn and hit-tested by this screen rather than a vanilla widget. action is the key
     * handle switches on, and selected only changes its colors.
     */
    private record UiButton(int x, int y, int w, int h, String label, String action, boolean selected, boolean enabled) {}

    private final Screen parent;
    private final List<UiButton> buttons = new ArrayList<>();
    private EditBox slotBox;
    private EditBox tagBox;
    private EditBox itemBox;
    /**
     * Shown in the footer; each action overwrites it with its outcome.
     */
    private String status = GuiText.t("screen.zq_dnd.curios.status.initial");

    public CuriosAdapterScreen(Screen parent) {
        super(Component.m_237113_(GuiText.t("screen.zq_dnd.curios.title")));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // A picker handing this screen back runs init again; the boxes keep their text then.
        if (this.slotBox != null) { layout(); return; }
        m_169413_();
        this.buttons.clear();
        // The slot catalog is invalidated only on a fresh init, not when a picker hands the screen
        // back.
        CuriosSlotCatalog.invalidate();
        this.slotBox = new EditBox(this.f_96547_, 0, 0, 220, 20,
                Component.m_237113_(GuiText.t("screen.zq_dnd.curios.slot")));
        this.tagBox = new EditBox(this.f_96547_, 0, 0, 300, 20,
                Component.m_237113_(GuiText.t("screen.zq_dnd.curios.tag")));
        this.itemBox = new EditBox(this.f_96547_, 0, 0, 300, 20,
                Component.m_237113_(GuiText.t("screen.zq_dnd.curios.item_id")));
        this.slotBox.m_94199_(128);
        this.tagBox.m_94199_(256);
        this.itemBox.m_94199_(256);
        this.slotBox.m_257771_(Component.m_237113_(GuiText.t("screen.zq_dnd.curios.slot_hint")));
        this.tagBox.m_257771_(Component.m_237113_(GuiText.t("screen.zq_dnd.curios.tag_hint")));
        // The tag box is not editable. Its text is always the effective tag derived from the rule
        // with a zq_dnd_accessories. prefix; an effective tag "ring", for example, displays as
        // zq_dnd_accessories.ring.
        this.tagBox.m_94186_(false);
        this.itemBox.m_257771_(Component.m_237113_("minecraft:diamond"));
        Rule rule = currentRule();
        if (rule != null) {
            this.slotBox.m_94144_(rule.curiosSlot == null ? "" : rule.curiosSlot);
            String tagId = RuleModuleSync.effectiveCuriosTag(rule);
            this.tagBox.m_94144_("zq_dnd_accessories." + tagId);
            this.itemBox.m_94144_(rule.itemId == null ? "" : rule.itemId);
        }
        layout();
    }

    private Rule currentRule() {
        return this.parent instanceof RuleEditorScreen editor ? editor.currentRule() : null;
    }

    private void layout() {
        // Widgets and buttons are cleared because layout runs repeatedly; re-adding the same three
        // boxes afterwards keeps them from appearing twice.
        m_169413_();
        this.buttons.clear();
        // This geometry repeats bounds() and must change with it. On a 900-wide screen: boxW =
        // 660, x = 113, leftW = max(250, 363) = 363, rightX = 500, rightW = max(150, 113 + 660 -
        // 500 - 18) = 255.
        int boxW = Math.min(660, this.f_96543_ - 20), boxH = Math.min(390, this.f_96544_ - 20);
        int x = (this.f_96543_ - boxW) / 2 - 7, y = (this.f_96544_ - boxH) / 2 - 10;
        int leftX = x + 18, leftW = Math.max(250, boxW * 55 / 100), rightX = x + leftW + 24, rightW = Math.max(150, x + boxW - rightX - 18);
        this.slotBox.m_252865_(leftX); this.slotBox.m_253211_(y + 90); this.slotBox.m_93674_(leftW); m_142416_(this.slotBox);
        this.tagBox.m_252865_(leftX); this.tagBox.m_253211_(y + 150); this.tagBox.m_93674_(leftW); m_142416_(this.tagBox);
        this.itemBox.m_252865_(leftX); this.itemBox.m_253211_(y + 210); this.itemBox.m_93674_(leftW); m_142416_(this.itemBox);

        Rule current = currentRule();
        // The toggle's label and highlight are fixed when layout runs, so layout must run again
        // after the rule's curios flag changes.
        boolean enabled = current != null && current.curiosEnabled;
        addButton(rightX, y + 60, rightW, 22, GuiText.t("screen.zq_dnd.curios.add_slot"), "pick_slot", false, true);
        addButton(rightX, y + 92, rightW, 22, GuiText.t("screen.zq_dnd.curios.pick_item"), "pick_item", false, true);
        addButton(rightX, y + 156, rightW, 22, enabled ? GuiText.t("screen.zq_dnd.curios.disable") : GuiText.t("screen.zq_dnd.curios.enable"), "toggle", enabled, true);
        addButton(rightX, y + 188, rightW, 22, GuiText.t("screen.zq_dnd.curios.save_rule"), "save", false, true);
        addButton(rightX, y + 220, rightW, 22, GuiText.t("screen.zq_dnd.curios.submit"), "generate", false, true);
        addButton(rightX, y + 252, rightW, 22, GuiText.t("screen.zq_dnd.curios.back"), "close", false, true);
    }

    private void addButton(int x, int y, int w, int h, String label, String action, boolean selected, boolean enabled) {
        this.buttons.add(new UiButton(x, y, w, h, label, action, selected, enabled));
    }

    private int[] bounds() {
        int boxW = Math.min(660, this.f_96543_ - 20), boxH = Math.min(390, this.f_96544_ - 20);
        return new int[]{(this.f_96543_ - boxW) / 2 - 7, (this.f_96544_ - boxH) / 2 - 10, boxW, boxH};
    }

    private boolean inside(int x, int y, int w, int h, double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Disabled buttons ignore clicks, and an unknown action string falls through the switch and
     * does nothing.
     */
    private void handle(UiButton button) {
        if (!button.enabled()) {
            return;
        }
        switch (button.action()) {
            case "pick_slot" -> openSlotPicker();
            case "pick_item" -> openItemPicker();
            case "toggle" -> toggleCurios();
            case "save" -> saveRule();
            case "generate" -> generateAndReload();
            case "close" -> closeToParent();
        }
    }

    private void openSlotPicker() {
        // The picker is given this screen so it can return here. Its callback merges the chosen
        // slot into the existing box text instead of replacing it, and ignores blank values.
        Minecraft.m_91087_().m_91152_(PickerScreen.curiosSlots(this, entry -> {
            if (entry.value() == null || entry.value().isBlank()) return;
            this.slotBox.m_94144_(RuleModuleSync.mergeCuriosSlots(this.slotBox.m_94155_(), entry.value()));
            this.status = GuiText.t("screen.zq_dnd.curios.status.slot_added", this.slotBox.m_94155_());
        }));
    }

    private void openItemPicker() {
        List<PickerScreen.Entry> entries = new ArrayList<>();
        // Entries come from the local player's inventory, skipping empty stacks; with no player
        // the picker opens with no entries. Each entry carries the display name, the registry id
        // in two fields, and a copy of the stack.
        if (Minecraft.m_91087_().f_91074_ != null) {
            for (ItemStack stack : Minecraft.m_91087_().f_91074_.m_150109_().f_35974_) {
                if (stack.m_41619_()) continue;
                String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                entries.add(new PickerScreen.Entry(stack.m_41786_().getString(), id, id, stack.m_41777_()));
            }
        }
        Minecraft.m_91087_().m_91152_(PickerScreen.inventory(this, entries, entry -> {
            this.itemBox.m_94144_(entry.value());
            this.status = GuiText.t("screen.zq_dnd.curios.status.item_selected", entry.value());
        }));
    }

    /**
     * Only the shared rule changes here; nothing reaches the server until save. Disabling strips
     * the first special.curios module, while enabling stores the normalized slot text and adds or
     * updates that module.
     */
    private void toggleCurios() {
        Rule rule = currentRule();
        if (rule == null) return;
        if (rule.curiosEnabled) {
            int index = rule.firstModuleIndex("special.curios");
            // moduleOrder and the per-module params are parallel by index, so both are removed at
            // the same index to keep them aligned.
            if (index >= 0) { rule.moduleOrder.remove(index); rule.removeParamsAt(index); }
            RuleModuleSync.removeModuleSideEffects(rule, "special.curios");
            RuleModuleSync.syncFromModules(rule);
            this.status = GuiText.t("screen.zq_dnd.curios.status.disabled");
        } else {
            rule.curiosSlot = RuleModuleSync.normalizeCuriosSlots(this.slotBox.m_94155_());
            // The tag is recomputed after the slot is written, so it is derived from the updated
            // rule.
            rule.curiosTag = RuleModuleSync.effectiveCuriosTag(rule);
            rule.curiosEnabled = true;
            ensureModuleParams(rule);
            this.status = GuiText.t("screen.zq_dnd.curios.status.enabled");
        }
        layout();
    }

    /**
     * Appends a special.curios module if the rule has none, then overwrites the params of the
     * first such module with two values: the trimmed slot box text as typed (not normalized) and
     * the effective tag.
     */
    private void ensureModuleParams(Rule rule) {
        int moduleIndex = rule.firstModuleIndex("special.curios");
        if (moduleIndex < 0) { rule.moduleOrder.add("special.curios"); moduleIndex = rule.moduleOrder.size() - 1; }
        List<String> values = new ArrayList<>(); values.add(this.slotBox.m_94155_().trim()); values.add(RuleModuleSync.effectiveCuriosTag(rule));
        rule.setParamsAt(moduleIndex, values); RuleModuleSync.syncFromModules(rule);
    }

    /**
     * Sends the whole rule as JSON, with the item id from the item box. When curios is disabled,
     * slot and tag are blanked and the module is removed first. Send errors are caught and shown
     * in the status line.
     */
    private void saveRule() {
        Rule rule = currentRule();
        if (rule == null) return;
        // The item id is always taken from the box, even when blank, and regardless of the curios
        // flag.
        rule.itemId = this.itemBox.m_94155_().trim();
        if (rule.curiosEnabled) {
            rule.curiosSlot = RuleModuleSync.normalizeCuriosSlots(this.slotBox.m_94155_());
            rule.curiosTag = RuleModuleSync.effectiveCuriosTag(rule);
            ensureModuleParams(rule);
        } else {
            rule.curiosSlot = "";
            rule.curiosTag = "";
            int index = rule.firstModuleIndex("special.curios");
            // Only the first special.curios module is removed.
            if (index >= 0) rule.removeModuleAt(index);
            RuleModuleSync.removeModuleSideEffects(rule, "special.curios");
        }
        // The packet carries the rule id, the item id, the rule serialized to JSON, and an empty
        // string. The status changes to saved only if sending does not throw.
        try { Network.CHANNEL.sendToServer(new Network.SaveRulePacket(rule.id, rule.itemId, RuleFileStore.toJson(rule).toString(), "")); this.status = GuiText.t("screen.zq_dnd.curios.status.saved"); }
        catch (Exception e) { this.status = GuiText.t("screen.zq_dnd.curios.status.failed", e.getMessage()); }
        layout();
    }

    /**
     * Performs the same send as saveRule; only the final status text differs, and a failure
     * keeps saveRule's message.
     */
    private void generateAndReload() {
        saveRule();
        // Success is detected by comparing the status with the exact saved text that saveRule
        // sets.
        if (this.status.equals(GuiText.t("screen.zq_dnd.curios.status.saved"))) this.status = GuiText.t("screen.zq_dnd.curios.status.submitted");
        layout();
    }

    /**
     * Rebuilds the layout from the current rule and clears focus, so no edit box keeps keyboard
     * input.
     */
    void refreshAfterChild() {
        layout();
        m_7522_(null);
    }

    private void closeToParent() {
        Minecraft.m_91087_().m_91152_(this.parent);
        // The editor is told to refresh after it is shown again, so it reflects changes made to
        // the shared rule here.
        if (this.parent instanceof RuleEditorScreen editor) editor.refreshAfterChild();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int[] b = bounds();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xB0000000);
        g.m_280509_(x, y, x + w, y + h, 0xFF15181E);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 30, 0xFF252A33);
        g.m_280488_(this.f_96547_, GuiText.t("screen.zq_dnd.curios.title"), x + 10, y + 9, 0xFFFFFF);
        g.m_280488_(this.f_96547_, GuiText.t("screen.zq_dnd.curios.label.slots"), x + 18, y + 78, 0xFFFFFF);
        g.m_280488_(this.f_96547_, GuiText.t("screen.zq_dnd.curios.label.tag_rule"), x + 18, y + 138, 0xFFFFFF);
        g.m_280488_(this.f_96547_, GuiText.t("screen.zq_dnd.curios.item_id"), x + 18, y + 198, 0xFFFFFF);
        for (UiButton button : this.buttons) drawButton(g, button, mouseX, mouseY);
        // The base class draws the edit boxes after the custom buttons; the status line is drawn
        // last so it sits on top.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280488_(this.f_96547_, GuiText.t("screen.zq_dnd.curios.status_prefix", this.status), x + 10, y + h - 15, 0x4D9CA3AF);
    }

    private void drawButton(GuiGraphics g, UiButton button, int mouseX, int mouseY) {
        boolean hover = button.enabled() && inside(button.x(), button.y(), button.w(), button.h(), mouseX, mouseY);
        // Fill precedence is disabled, then selected, then hover, then normal.
        int fill = !button.enabled() ? 0xFF1A1D23 : button.selected() ? 0xFF3B4758 : hover ? 0xFF303640 : 0xFF242830;
        g.m_280509_(button.x(), button.y(), button.x() + button.w(), button.y() + button.h(), fill);
        String text = button.label(); int max = Math.max(12, button.w() - 8);
        // A label wider than the button minus 8 px (at least 12) is cut to leave room for an
        // ellipsis, keeping at least 8 px of text; a 100-wide button allows 92 px in total.
        if (this.f_96547_.m_92895_(text) > max) text = this.f_96547_.m_92834_(text, Math.max(8, max - this.f_96547_.m_92895_("…"))) + "…";
        g.m_280488_(this.f_96547_, text, button.x() + Math.max(4, (button.w() - this.f_96547_.m_92895_(text)) / 2), button.y() + Math.max(3, (button.h() - 8) / 2), !button.enabled() ? 0x555B65 : (button.selected() || hover) ? 0xFFFFFF : 0xD2D6DE);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Buttons are scanned from last added to first, so on overlap the later button wins.
        // Button hits are checked before the base class sees the click.
        for (int i = this.buttons.size() - 1; i >= 0; i--) {
            UiButton ui = this.buttons.get(i);
            if (inside(ui.x(), ui.y(), ui.w(), ui.h(), mouseX, mouseY)) { handle(ui); return true; }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape goes through closeToParent, so the editor is refreshed just as with the Back
        // button.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { closeToParent(); return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean m_7043_() { return false; }
}
