/*
 * Lets the user pick, create or delete rules held by a RuleEditorScreen, in a centered panel with
 * id and name boxes, a paged list of rule files and three buttons. The drawing method m_88315_ and
 * the press handler m_6375_ each rebuild the same layout from bounds() and parent.ruleFiles(), so
 * the rectangles clicked match the ones drawn, and both clamp the page. Picking a row, Back or
 * Escape passes the parent to Minecraft.m_91152_. Create asks the parent to start a rule and sets
 * creating until acceptCreatedRule forwards the outcome to the parent.
 */
package com.ixbevan.zqdnd.client;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class RuleManagerScreen extends Screen {
    private final RuleEditorScreen parent;
    private EditBox idBox;
    private EditBox nameBox;
    private int page;
    /**
     * Set only when the parent accepts a create request; while set, further Create presses are
     * swallowed, and acceptCreatedRule clears it.
     */
    private boolean creating;

    public RuleManagerScreen(RuleEditorScreen parent) {
        super(Component.m_237113_(GuiText.t("screen.zq_dnd.rule_manager.title")));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The boxes are made once, so a later init (resize, a dialog handing this screen back)
        // keeps the typed id and name.
        if (idBox == null) {
            idBox = new EditBox(f_96547_, 0, 0, 220, 20, Component.m_237113_(GuiText.t("screen.zq_dnd.rule_manager.id")));
            nameBox = new EditBox(f_96547_, 0, 0, 220, 20, Component.m_237113_(GuiText.t("screen.zq_dnd.rule_manager.display_name")));
            idBox.m_94199_(128);
            nameBox.m_94199_(256);
        }
        // The boxes are placed again on every call, so they follow the panel when its size
        // changes.
        int[] b = bounds();
        int x = b[0], y = b[1];
        idBox.m_252865_(x + 20); idBox.m_253211_(y + 52); idBox.m_93674_(190);
        nameBox.m_252865_(x + 250); nameBox.m_253211_(y + 52); nameBox.m_93674_(190);
        m_142416_(idBox);
        m_142416_(nameBox);
    }

    private int[] bounds() {
        // The panel is capped at 500 by 360 with 9 pixels of margin per side: with f_96543_ = 400
        // it is 382 wide and x = 9.
        int w = Math.min(500, f_96543_ - 18);
        int h = Math.min(360, f_96544_ - 18);
        return new int[]{(f_96543_ - w) / 2, (f_96544_ - h) / 2, w, h};
    }

    private boolean inside(int x, int y, int w, int h, double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int[] b = bounds();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xB5000000);
        g.m_280509_(x, y, x + w, y + h, 0xFF15181E);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 30, 0xFF252A33);
        g.m_280488_(f_96547_, GuiText.t("screen.zq_dnd.rule_manager.title"), x + 10, y + 9, 0xFFFFFF);
        g.m_280488_(f_96547_, GuiText.t("screen.zq_dnd.rule_manager.id"), x + 20, y + 39, 0x8E96A4);
        g.m_280488_(f_96547_, GuiText.t("screen.zq_dnd.rule_manager.display_name_hint"), x + 250, y + 39, 0x8E96A4);

        List<Path> rules = parent.ruleFiles();
        int rowY = y + 86;
        // Rows are 28 pixels apart, and 138 pixels are kept for the header, the edit boxes and the
        // bottom buttons; h = 360 gives 222 / 28 = 7 rows, and a tiny panel still gets 1.
        int maxRows = Math.max(1, (h - 138) / 28);
        // Ceiling division: 15 files at 7 rows give 3 pages, and an empty list still counts as one
        // page so the clamp below lands on 0.
        int pageCount = Math.max(1, (rules.size() + maxRows - 1) / maxRows);
        // The file list is read again each frame and may have shrunk, so the stored page is pulled
        // back into range before use.
        page = Math.max(0, Math.min(page, pageCount - 1));
        int start = page * maxRows;
        for (int i = 0; i < maxRows; i++) {
            int index = start + i;
            if (index >= rules.size()) break;
            Path file = rules.get(index);
            // The id is the file name with a trailing .zqd removed, so fire.zqd gives fire, and a
            // name without that suffix is used whole.
            String id = file.getFileName().toString().replaceFirst("\\.zqd$", "");
            String label = parent.ruleName(id);
            int row = rowY + i * 28;
            boolean hover = inside(x + 18, row, w - 36, 22, mouseX, mouseY);
            g.m_280509_(x + 18, row, x + w - 18, row + 22, hover ? 0xFF313845 : 0xFF22262E);
            g.m_280488_(f_96547_, label, x + 26, row + 4, 0xFFFFFF);
            g.m_280488_(f_96547_, id, x + w - 205, row + 4, 0x8E96A4);
        }

        if (pageCount > 1) {
            // The nav row sits at the slot after the last possible row, 2 pixels higher, whether
            // or not the current page is full.
            int navY = rowY + maxRows * 28 - 2;
            drawButton(g, x + 18, navY, 28, 20, "‹", mouseX, mouseY);
            drawButton(g, x + w - 46, navY, 28, 20, "›", mouseX, mouseY);
            String pageText = (page + 1) + " / " + pageCount;
            g.m_280488_(f_96547_, pageText, x + (w - f_96547_.m_92895_(pageText)) / 2, navY + 6, 0xC6CBD4);
        }

        int bottom = y + h - 42;
        drawButton(g, x + 18, bottom, 142, 22, creating ? GuiText.t("screen.zq_dnd.rule_manager.creating") : GuiText.t("screen.zq_dnd.rule_manager.create"), mouseX, mouseY);
        drawButton(g, x + 170, bottom, 142, 22, GuiText.t("screen.zq_dnd.rule_manager.delete_current"), mouseX, mouseY);
        // The Back button takes the remaining width, 160 pixels when w is 500.
        drawButton(g, x + 322, bottom, w - 340, 22, GuiText.t("screen.zq_dnd.rule_manager.back"), mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void drawButton(GuiGraphics g, int x, int y, int w, int h, String text, int mx, int my) {
        boolean hover = inside(x, y, w, h, mx, my);
        g.m_280509_(x, y, x + w, y + h, hover ? 0xFF303640 : 0xFF242830);
        // Text is centered, but when it is wider than the button it starts 4 pixels in from the
        // left edge.
        g.m_280488_(f_96547_, text, x + Math.max(4, (w - f_96547_.m_92895_(text)) / 2), y + 7, 0xFFFFFF);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // This layout must stay identical to the drawing code; changing an offset in only one
        // place makes clicks miss what is shown.
        int[] b = bounds();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        List<Path> rules = parent.ruleFiles();
        int rowY = y + 86;
        int maxRows = Math.max(1, (h - 138) / 28);
        int pageCount = Math.max(1, (rules.size() + maxRows - 1) / maxRows);
        page = Math.max(0, Math.min(page, pageCount - 1));
        int start = page * maxRows;
        for (int i = 0; i < maxRows; i++) {
            int index = start + i;
            if (index >= rules.size()) break;
            int row = rowY + i * 28;
            if (inside(x + 18, row, w - 36, 22, mouseX, mouseY)) {
                String id = rules.get(index).getFileName().toString().replaceFirst("\\.zqd$", "");
                // The screen is left only when the parent accepts the id, but the press is
                // consumed either way.
                if (parent.selectRuleFromManager(id)) close();
                return true;
            }
        }
        if (pageCount > 1) {
            int navY = rowY + maxRows * 28 - 2;
            // Nav presses are consumed even when the page is already at its first or last value.
            if (inside(x + 18, navY, 28, 20, mouseX, mouseY)) { if (page > 0) page--; return true; }
            if (inside(x + w - 46, navY, 28, 20, mouseX, mouseY)) { if (page + 1 < pageCount) page++; return true; }
        }
        int bottom = y + h - 42;
        if (inside(x + 18, bottom, 142, 22, mouseX, mouseY)) {
            // Repeats are ignored while a create request is pending.
            if (creating) return true;
            String cleanId = idBox.m_94155_().trim();
            String cleanName = nameBox.m_94155_().trim();
            // Both values are trimmed, and the parent's result decides whether a request is now
            // pending.
            if (parent.createRuleFromManager(cleanId, cleanName)) creating = true;
            return true;
        }
        // Delete acts on whatever rule the parent currently has, not on a listed row.
        if (inside(x + 170, bottom, 142, 22, mouseX, mouseY)) { parent.confirmDeleteCurrentFromManager(this); return true; }
        if (inside(x + 322, bottom, w - 340, 22, mouseX, mouseY)) { close(); return true; }
        // Presses that hit nothing above go to super, which reaches the edit boxes added in
        // m_7856_.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Clears the pending flag and hands the parent to Minecraft.m_91152_ before forwarding the
     * result, whatever success says.
     */
    public void acceptCreatedRule(String ruleId, boolean success, String message, String ruleJson) {
        creating = false;
        Minecraft.m_91087_().m_91152_(parent);
        parent.acceptCreatedRule(ruleId, success, message, ruleJson);
    }

    /**
     * Unlike acceptCreatedRule, this path ends with parent.refreshAfterChild().
     */
    private void close() {
        Minecraft.m_91087_().m_91152_(parent);
        parent.refreshAfterChild();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape goes through close() so the parent is refreshed as with Back.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { close(); return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override public boolean m_7043_() { return false; }
}
