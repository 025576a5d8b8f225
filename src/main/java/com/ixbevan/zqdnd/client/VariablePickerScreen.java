/*
 * Lets the user pick a VariableRegistry.VariableDef from either VariableRegistry.PRESETS or the
 * variables passed in, filtered by four allowed kinds and a search query, then calls callback and
 * passes parent to Minecraft.m_91152_. rebuild() recomputes filtered, clamps the page and places
 * the search box; it runs after the box is made, when the preset toggle is pressed, and whenever
 * the trimmed lowercase query differs from lastQuery. Drawing and press handling share one
 * 2-column, 8-per-page grid laid out from bounds().
 */
package com.ixbevan.zqdnd.client;

import com.ixbevan.zqdnd.VariableRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class VariablePickerScreen extends Screen {
    private final Screen parent;
    private final Consumer<VariableRegistry.VariableDef> callback;
    private final List<VariableRegistry.VariableDef> source;
    private final boolean allowTime;
    private final boolean allowEntity;
    private final boolean allowText;
    private final boolean allowNumber;
    /**
     * Starts true, so the picker opens on the presets rather than the passed-in list.
     */
    private boolean presetMode = true;
    private int page;
    private EditBox searchBox;
    private List<VariableRegistry.VariableDef> filtered = List.of();
    private String lastQuery = "";

    public VariablePickerScreen(Screen parent, List<VariableRegistry.VariableDef> variables, boolean allowTime, boolean allowEntity, boolean allowText, boolean allowNumber, Consumer<VariableRegistry.VariableDef> callback) {
        super(Component.m_237113_(GuiText.t("screen.zq_dnd.variable_picker.title")));
        this.parent = parent;
        // Copied once, so later changes to the caller's list are not seen here; a null list counts
        // as empty.
        this.source = List.copyOf(variables == null ? List.of() : variables);
        this.allowTime = allowTime;
        this.allowEntity = allowEntity;
        this.allowText = allowText;
        this.allowNumber = allowNumber;
        this.callback = callback;
    }

    @Override protected void m_7856_() {
        // Each call makes a new, empty search box, so rebuild() then filters with an empty query.
        m_169413_();
        searchBox = new EditBox(f_96547_, 0, 0, 280, 20, Component.m_237113_(GuiText.t("screen.zq_dnd.variable_picker.search")));
        searchBox.m_94199_(128);
        searchBox.m_257771_(Component.m_237113_(GuiText.t("screen.zq_dnd.variable_picker.name_id")));
        m_142416_(searchBox);
        rebuild();
    }

    private List<VariableRegistry.VariableDef> currentSource() {
        List<VariableRegistry.VariableDef> base = presetMode ? VariableRegistry.PRESETS : source;
        List<VariableRegistry.VariableDef> out = new ArrayList<>();
        for (var value : base) {
            // A value whose kind is not allowed, or is none of these four, is left out.
            if (value.kind() == VariableRegistry.Kind.NUMBER && allowNumber) out.add(value);
            else if (value.kind() == VariableRegistry.Kind.TIME && allowTime) out.add(value);
            else if (value.kind() == VariableRegistry.Kind.ENTITY && allowEntity) out.add(value);
            else if (value.kind() == VariableRegistry.Kind.TEXT && allowText) out.add(value);
        }
        return out;
    }

    private void rebuild() {
        // Before the box exists the query is empty and nothing is filtered out.
        String query = searchBox == null ? "" : searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        lastQuery = query;
        List<VariableRegistry.VariableDef> out = new ArrayList<>();
        for (var value : currentSource()) {
            String label = value.label() == null ? "" : value.label().toLowerCase(Locale.ROOT);
            String id = value.id() == null ? "" : value.id().toLowerCase(Locale.ROOT);
            // A blank query keeps everything; otherwise a case-insensitive substring of label or
            // id must match, so hp keeps an id max_hp.
            if (!query.isBlank() && !label.contains(query) && !id.contains(query)) continue;
            out.add(value);
        }
        filtered = out;
        // The page is clamped, not reset, so a narrower query can move the view to the last
        // remaining page.
        int pages = pageCount(); page = Math.max(0, Math.min(page, pages - 1));
        int[] b = bounds();
        if (searchBox != null) { searchBox.m_252865_(b[0] + 8); searchBox.m_253211_(b[1] + 32); searchBox.m_93674_(b[2] - 16); }
    }

    private int perPage() { return 8; }
    /**
     * Ceiling division with a floor of 1: 17 matches give 3 pages and no matches give 1.
     */
    private int pageCount() { return Math.max(1, (filtered.size() + perPage() - 1) / perPage()); }
    private int[] bounds() {
        int boxW = Math.min(390, f_96543_ - 18);
        int boxH = Math.min(300, f_96544_ - 18);
        return new int[] { (f_96543_ - boxW) / 2, (f_96544_ - boxH) / 2, boxW, boxH };
    }
    private boolean inside(int x, int y, int w, int h, double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    private String trimToWidth(String text, int max) {
        if (text == null || text.isBlank()) return "";
        if (f_96547_.m_92895_(text) <= max) return text;
        // Cuts to the width left after the ellipsis, with at least 4 pixels of budget, then
        // appends the ellipsis.
        return f_96547_.m_92834_(text, Math.max(4, max - f_96547_.m_92895_("…"))) + "…";
    }

    @Override public void m_86600_() {
        // Comparing with lastQuery means rebuild() runs only when the query text itself changes.
        if (searchBox != null && !searchBox.m_94155_().trim().toLowerCase(Locale.ROOT).equals(lastQuery)) rebuild();
        super.m_86600_();
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int[] b = bounds();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xB5000000);
        g.m_280509_(x, y, x + w, y + h, 0xFF15181E);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 28, 0xFF252A33);
        g.m_280488_(f_96547_, GuiText.t("screen.zq_dnd.variable_picker.variables"), x + 8, y + 8, 0xFFFFFF);
        g.m_280488_(f_96547_, presetMode ? GuiText.t("screen.zq_dnd.variable_picker.common") : GuiText.t("screen.zq_dnd.variable_picker.all_variables"), x + 52, y + 8, 0x8E96A4);
        // The press handler's hit area for this toggle is slightly larger than the drawn box.
        int toggleX = x + w - 86; g.m_280509_(toggleX, y + 5, x + w - 8, y + 22, 0xFF242830);
        g.m_280488_(f_96547_, presetMode ? GuiText.t("screen.zq_dnd.variable_picker.all") : GuiText.t("screen.zq_dnd.variable_picker.common_short"), toggleX + 10, y + 9, 0xD2D6DE);
        int start = page * perPage();
        // Two columns: with w = 390 each column is 182 wide and each cell 177; rows are 31 apart,
        // so 8 entries fill 4 rows.
        int cellW = (w - 25) / 2;
        for (int i = 0; i < perPage(); i++) {
            int index = start + i;
            if (index >= filtered.size()) break;
            VariableRegistry.VariableDef value = filtered.get(index);
            int col = i % 2;
            int row = i / 2;
            int bx = x + 8 + col * cellW;
            int by = y + 62 + row * 31;
            int bw = cellW - 5;
            boolean hover = inside(bx, by, bw, 27, mouseX, mouseY);
            g.m_280509_(bx, by, bx + bw, by + 27, hover ? 0xFF313845 : 0xFF22262E);
            g.m_280488_(f_96547_, trimToWidth(GuiText.variableLabel(value.id(), value.label()), bw - 10), bx + 6, by + 4, 0xFFFFFF);
            g.m_280488_(f_96547_, trimToWidth(value.id(), bw - 10), bx + 6, by + 15, 0x8F95A2);
        }
        // Only the arrows are drawn; presses are handled as halves of the bottom 30-pixel strip.
        g.m_280488_(f_96547_, "‹", x + 8, y + h - 18, 0xC6CBD4); g.m_280488_(f_96547_, (page + 1) + "/" + pageCount(), x + w / 2 - 14, y + h - 18, 0xC6CBD4); g.m_280488_(f_96547_, "›", x + w - 18, y + h - 18, 0xC6CBD4);
        g.m_280488_(f_96547_, GuiText.t("screen.zq_dnd.variable_picker.footer"), x + 32, y + h - 18, 0x7E8795);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        int[] b = bounds();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        // Switching source goes back to page 0 before filtering again.
        if (inside(x + w - 92, y + 2, 84, 24, mouseX, mouseY)) { presetMode = !presetMode; page = 0; rebuild(); return true; }
        int start = page * perPage();
        int cellW = (w - 25) / 2;
        for (int i = 0; i < perPage(); i++) {
            int index = start + i;
            if (index >= filtered.size()) break;
            int col = i % 2;
            int row = i / 2;
            int bx = x + 8 + col * cellW;
            int by = y + 62 + row * 31;
            int bw = cellW - 5;
            if (inside(bx, by, bw, 27, mouseX, mouseY)) {
                // callback may be null; the parent is shown again either way.
                if (callback != null) callback.accept(filtered.get(index));
                Minecraft.m_91087_().m_91152_(parent);
                // Only a RuleEditorScreen parent is told to refresh.
                if (parent instanceof RuleEditorScreen ruleEditor) ruleEditor.refreshAfterChild();
                return true;
            }
        }
        // In the bottom 30 pixels the left half pages back and the right half forward; at the
        // first or last page, or left or right of the panel, the press goes to super instead.
        if (mouseY >= y + h - 30 && mouseY < y + h) { if (mouseX >= x && mouseX < x + w / 2 && page > 0) page--; else if (mouseX >= x + w / 2 && mouseX < x + w && page + 1 < pageCount()) page++; else return super.m_6375_(mouseX, mouseY, button); return true; }
        // Other presses inside the panel go to the widgets (the search box) and are consumed.
        if (inside(x, y, w, h, mouseX, mouseY)) { super.m_6375_(mouseX, mouseY, button); return true; }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Escape leaves without calling callback, refreshing a RuleEditorScreen parent as a pick does.
     */
    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) { if (keyCode == GLFW.GLFW_KEY_ESCAPE) { Minecraft.m_91087_().m_91152_(parent); if (parent instanceof RuleEditorScreen ruleEditor) ruleEditor.refreshAfterChild(); return true; } return super.m_7933_(keyCode, scanCode, modifiers); }
    @Override public boolean m_7043_() { return false; }
}
