/*
 * A modal list picker that shows entries in a two-column grid of ten per page, optionally filtered
 * by a search query over each entry's label, secondary text and value. Static factories fill it
 * from the various catalogs and set a Mode, which picks the hint line and whether a third value
 * line is drawn. rebuild() is the shared step: it recomputes the filtered list, clamps the page
 * and recreates the button rectangles. Rendering and click handling both read those rectangles, so
 * rebuild must run after any change to the query, the page or the screen size. Picking an entry
 * returns to the parent, hands the entry to the callback, then asks known parent editors to
 * refresh.
 */
package com.ixbevan.zqdnd.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public final class PickerScreen extends Screen {
    /**
     * Mode changes only the hint text and whether the value line is drawn; INVENTORY,
     * TCONSTRUCT_PART and TCONSTRUCT_TRAIT show it.
     */
    public enum Mode { VARIABLE, CURIOS, INVENTORY, ZQ_RULE, ATTRIBUTE, EFFECT, ENCHANTMENT, ENTITY, TCONSTRUCT_PART, TCONSTRUCT_TRAIT }

    public record Entry(String label, String secondary, String value, ItemStack stack) {
        /**
         * Convenience form for entries without their own item; the stack becomes
         * ItemStack.f_41583_.
         */
        public Entry(String label, String secondary, String value) { this(label, secondary, value, ItemStack.f_41583_); }
    }

    /**
     * source is an unmodifiable copy made at construction, and a null list becomes empty, so later
     * changes to the caller's list are not seen.
     */
    private final Screen parent; private final String title; private final List<Entry> source; private final Consumer<Entry> callback; private final boolean searchable; private final Mode mode;
    /**
     * filtered is the list that button indexes point into. lastQuery holds the last normalised
     * query, so tick polling rebuilds only on a change, and a changed query resets the page to 0.
     */
    private List<Entry> filtered = List.of(); private EditBox searchBox; private int page; private final List<UiButton> buttons = new ArrayList<>(); private String lastQuery = "";

    /**
     * index is the absolute position in filtered, not the position on the page.
     */
    private record UiButton(int x, int y, int w, int h, int index) {}
    public PickerScreen(Screen parent, String title, List<Entry> entries, boolean searchable, Consumer<Entry> callback) { this(parent, title, entries, searchable, callback, Mode.ZQ_RULE); }
    /**
     * A null mode falls back to ZQ_RULE. filtered starts as source so the list is usable before
     * the first rebuild.
     */
    public PickerScreen(Screen parent, String title, List<Entry> entries, boolean searchable, Consumer<Entry> callback, Mode mode) { super(Component.m_237113_(title)); this.parent = parent; this.title = title; this.source = List.copyOf(entries == null ? List.of() : entries); this.searchable = searchable; this.callback = callback; this.mode = mode == null ? Mode.ZQ_RULE : mode; this.filtered = source; }

    public static PickerScreen inventory(Screen parent, List<Entry> entries, Consumer<Entry> callback) { return new PickerScreen(parent, GuiText.t("screen.zq_dnd.picker.inventory.title"), entries, true, callback, Mode.INVENTORY); }
    public static PickerScreen zqRule(Screen parent, List<Entry> entries, Consumer<Entry> callback) { return new PickerScreen(parent, GuiText.t("screen.zq_dnd.picker.rule.title"), entries, true, callback, Mode.ZQ_RULE); }
    /**
     * A leading entry with an empty value comes before one entry per CuriosSlotCatalog slot, whose
     * value is the slot id.
     */
    public static PickerScreen curiosSlots(Screen parent, Consumer<Entry> callback) { List<Entry> entries = new ArrayList<>(); entries.add(new Entry(GuiText.t("screen.zq_dnd.picker.curios.inventory"), GuiText.t("screen.zq_dnd.picker.curios.none_registered"), "")); for (CuriosSlotCatalog.SlotInfo info : CuriosSlotCatalog.all()) entries.add(new Entry(info.displayName(), GuiText.t("screen.zq_dnd.picker.curios.slot"), info.id())); return new PickerScreen(parent, GuiText.t("screen.zq_dnd.picker.curios.title"), entries, true, callback, Mode.CURIOS); }
    public static PickerScreen attributes(Screen parent, Consumer<Entry> callback) { return new PickerScreen(parent, GuiText.t("screen.zq_dnd.picker.attribute.title"), RegistryPickerCatalog.attributes(), true, callback, Mode.ATTRIBUTE); }
    public static PickerScreen effects(Screen parent, Consumer<Entry> callback) { return new PickerScreen(parent, GuiText.t("screen.zq_dnd.picker.effect.title"), RegistryPickerCatalog.effects(), true, callback, Mode.EFFECT); }
    public static PickerScreen enchantments(Screen parent, Consumer<Entry> callback) { return new PickerScreen(parent, GuiText.t("screen.zq_dnd.picker.enchantment.title"), RegistryPickerCatalog.enchantments(), true, callback, Mode.ENCHANTMENT); }
    public static PickerScreen entities(Screen parent, Consumer<Entry> callback) { return new PickerScreen(parent, GuiText.t("screen.zq_dnd.picker.entity.title"), RegistryPickerCatalog.entityTypes(), true, callback, Mode.ENTITY); }
    public static PickerScreen tconstructParts(Screen parent, Consumer<Entry> callback) { return new PickerScreen(parent, GuiText.t("screen.zq_dnd.picker.tconstruct.part.title"), TConstructPartCatalog.entries(), true, callback, Mode.TCONSTRUCT_PART); }
    public static PickerScreen tconstructTraits(Screen parent, Consumer<Entry> callback) { return new PickerScreen(parent, GuiText.t("screen.zq_dnd.picker.tconstruct.trait.title"), TConstructTraitCatalog.entries(), true, callback, Mode.TCONSTRUCT_TRAIT); }

    /**
     * Resets widgets, buttons, page and query before anything is laid out. The search box is
     * created at 0,0 and placed by rebuild, and its input is capped at 256 characters.
     */
    @Override protected void m_7856_() { m_169413_(); buttons.clear(); page = 0; lastQuery = ""; if (searchable) { searchBox = new EditBox(f_96547_, 0, 0, 320, 20, Component.m_237113_(GuiText.t("screen.zq_dnd.picker.search"))); searchBox.m_94199_(256); m_142416_(searchBox); } rebuild(); }
    /**
     * Blank query matches everything; otherwise the trimmed lower-case query must be a substring
     * of one of the three lower-cased fields. With boxW 390, cellW = (390-14-6)/2 = 185, so
     * columns start at x+7 and x+198 and rows are 42 px apart, giving five rows of two. Content
     * starts at y+61 under the search box at y+32, or at y+33 without it. Example: 23 matches on
     * page index 2 give start 20 and end 23, so three buttons: indices 20 and 21 on row 0 and
     * index 22 on row 1.
     */
    private void rebuild() { buttons.clear(); String query = searchable && searchBox != null ? searchBox.m_94155_().trim().toLowerCase(Locale.ROOT) : ""; if (!query.equals(lastQuery)) { page = 0; lastQuery = query; } List<Entry> result = new ArrayList<>(); for (Entry entry : source) { String label = lower(entry.label()); String secondary = lower(entry.secondary()); String value = lower(entry.value()); if (!query.isBlank() && !label.contains(query) && !secondary.contains(query) && !value.contains(query)) continue; result.add(entry); } filtered = searchable ? result : source; int pageCount = pageCount(); page = Math.max(0, Math.min(page, pageCount - 1)); int start = page * perPage(); int end = Math.min(filtered.size(), start + perPage()); int[] bounds = modalBounds(); int x = bounds[0], y = bounds[1], boxW = bounds[2]; int contentTop = y + (searchable ? 61 : 33); int cols = 2; int gapX = 6; int cellW = (boxW - 14 - gapX * (cols - 1)) / cols; for (int i = start; i < end; i++) { int local = i - start; int col = local % cols; int row = local / cols; int bx = x + 7 + col * (cellW + gapX); int by = contentTop + row * 42; buttons.add(new UiButton(bx, by, cellW, 37, i)); } if (searchBox != null) { searchBox.m_252865_(x + 7); searchBox.m_253211_(y + 32); searchBox.m_93674_(boxW - 14); } }

    private String lower(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
    private int perPage() { return 10; }
    /**
     * Ceiling division with a floor of 1, so 21 entries give (21+9)/10 = 3 pages and an empty list
     * still gives one page, which keeps the clamp in rebuild at page 0.
     */
    private int pageCount() { return Math.max(1, (filtered.size() + perPage() - 1) / perPage()); }
    /**
     * Panel is at most 390 by 350, otherwise 18 smaller than f_96543_ and f_96544_, and centred on
     * them; returns x, y, width, height.
     */
    private int[] modalBounds() { int boxW = Math.min(390, f_96543_ - 18); int boxH = Math.min(350, f_96544_ - 18); int x = (f_96543_ - boxW) / 2; int y = (f_96544_ - boxH) / 2; return new int[]{x, y, boxW, boxH}; }
    /**
     * Half-open test: the right and bottom edges are outside.
     */
    private boolean inside(int x, int y, int w, int h, double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }

    /**
     * Polls the search text on each call and rebuilds only when the normalised query differs from
     * lastQuery.
     */
    @Override public void m_86600_() { if (searchable && searchBox != null) { String query = searchBox.m_94155_().trim().toLowerCase(Locale.ROOT); if (!query.equals(lastQuery)) rebuild(); } super.m_86600_(); }
    /**
     * Draws a dimming overlay, the panel, the header and the hint, then each button. Text shifts
     * from x+6 to x+28 when an item icon is drawn, and each line is trimmed to the remaining
     * width. Pager arrows and page text share the bottom strip that the click handler treats as
     * the pager. super runs last so the registered search box is drawn over the panel.
     */
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) { m_280273_(g); int[] bounds = modalBounds(); int x = bounds[0], y = bounds[1], boxW = bounds[2], boxH = bounds[3]; g.m_280509_(0, 0, f_96543_, f_96544_, 0xB5000000); g.m_280509_(x, y, x + boxW, y + boxH, 0xFF15181E); g.m_280509_(x + 2, y + 2, x + boxW - 2, y + 28, 0xFF252A33); g.m_280488_(f_96547_, title, x + 8, y + 8, 0xFFFFFF); if (searchable) g.m_280488_(f_96547_, hint(), x + 8, y + 34, 0x8E96A4); for (UiButton button : buttons) { boolean hover = inside(button.x, button.y, button.w, button.h, mouseX, mouseY); g.m_280509_(button.x, button.y, button.x + button.w, button.y + button.h, hover ? 0xFF313845 : 0xFF22262E); Entry entry = filtered.get(button.index); ItemStack stack = entry.stack(); if (!stack.m_41619_()) { g.m_280480_(stack, button.x + 4, button.y + 4); g.m_280370_(f_96547_, stack, button.x + 4, button.y + 4); } int textX = button.x + (stack.m_41619_() ? 6 : 28); int nameWidth = button.w - (textX - button.x) - 5; g.m_280488_(f_96547_, trimToWidth(entry.label(), nameWidth), textX, button.y + 4, 0xFFFFFF); g.m_280488_(f_96547_, trimToWidth(entry.secondary(), nameWidth), textX, button.y + 17, 0x8E96A4); if (mode == Mode.INVENTORY || mode == Mode.TCONSTRUCT_PART || mode == Mode.TCONSTRUCT_TRAIT) g.m_280488_(f_96547_, trimToWidth(entry.value(), nameWidth), textX, button.y + 29, 0x707887); } int navY = y + boxH - 23; g.m_280488_(f_96547_, "‹", x + 9, navY + 5, 0xC6CBD4); String pageText = GuiText.t("screen.zq_dnd.picker.page", page + 1, pageCount()); g.m_280488_(f_96547_, pageText, x + (boxW - f_96547_.m_92895_(pageText)) / 2, navY + 5, 0xC6CBD4); g.m_280488_(f_96547_, "›", x + boxW - 19, navY + 5, 0xC6CBD4); g.m_280488_(f_96547_, GuiText.t("screen.zq_dnd.picker.footer"), x + 32, navY + 5, 0x7E8795); super.m_88315_(g, mouseX, mouseY, partialTick); }

    private String hint() { return switch (mode) { case INVENTORY -> GuiText.t("screen.zq_dnd.picker.hint.inventory"); case ZQ_RULE -> GuiText.t("screen.zq_dnd.picker.hint.rule"); case ATTRIBUTE -> GuiText.t("screen.zq_dnd.picker.hint.attribute"); case EFFECT -> GuiText.t("screen.zq_dnd.picker.hint.effect"); case ENCHANTMENT -> GuiText.t("screen.zq_dnd.picker.hint.enchantment"); case ENTITY -> GuiText.t("screen.zq_dnd.picker.hint.entity"); case TCONSTRUCT_PART -> GuiText.t("screen.zq_dnd.picker.hint.tconstruct.part"); case TCONSTRUCT_TRAIT -> GuiText.t("screen.zq_dnd.picker.hint.tconstruct.trait"); case CURIOS -> GuiText.t("screen.zq_dnd.picker.hint.curios"); default -> GuiText.t("screen.zq_dnd.picker.hint.default"); }; }
    /**
     * Blank or null gives "". Text that fits is returned unchanged. Otherwise it is cut to the
     * width minus the ellipsis width, never below 4 px, and "…" is appended.
     */
    private String trimToWidth(String value, int width) { if (value == null || value.isBlank()) return ""; if (f_96547_.m_92895_(value) <= width) return value; return f_96547_.m_92834_(value, Math.max(4, width - f_96547_.m_92895_("…"))) + "…"; }
    /**
     * The parent becomes the current screen before the callback runs, and the refresh hooks run
     * after it, so the three known parent types redraw with the callback's changes applied.
     */
    private void select(Entry entry) { if (entry == null) return; Minecraft.m_91087_().m_91152_(parent); if (callback != null) callback.accept(entry); if (parent instanceof RuleEditorScreen ruleEditor) ruleEditor.refreshAfterChild(); if (parent instanceof TConstructAdapterScreen tconstructAdapter) tconstructAdapter.refreshAfterChild(); if (parent instanceof CuriosAdapterScreen curiosAdapter) curiosAdapter.refreshAfterChild(); }
    /**
     * Clicks are checked in order. The search box gets the default handling. A grid button selects
     * its entry and consumes the click. The bottom 32 px of the panel act as the pager: the left
     * half goes back, the right half goes forward, for example mx < x+195 when boxW is 390, and it
     * stops at the first and last page. Clicks outside the panel go to the default handling, and
     * any other click inside it is swallowed.
     */
    @Override public boolean m_6375_(double mx, double my, int button) { int[] bounds = modalBounds(); int x = bounds[0], y = bounds[1], boxW = bounds[2], boxH = bounds[3]; if (searchBox != null && inside(searchBox.m_252754_(), searchBox.m_252907_(), searchBox.m_5711_(), searchBox.m_93694_(), mx, my)) return super.m_6375_(mx, my, button); for (UiButton ui : buttons) { if (!inside(ui.x, ui.y, ui.w, ui.h, mx, my)) continue; if (ui.index >= 0 && ui.index < filtered.size()) select(filtered.get(ui.index)); return true; } if (my >= y + boxH - 32 && inside(x, y, boxW, boxH, mx, my)) { if (mx < x + boxW / 2) { if (page > 0) { page--; rebuild(); } } else if (page + 1 < pageCount()) { page++; rebuild(); } return true; } if (!inside(x, y, boxW, boxH, mx, my)) return super.m_6375_(mx, my, button); return true; }
    /**
     * Escape returns to the parent without calling the callback, but still runs the same parent
     * refresh hooks as a selection.
     */
    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) { if (keyCode == GLFW.GLFW_KEY_ESCAPE) { Minecraft.m_91087_().m_91152_(parent); if (parent instanceof RuleEditorScreen ruleEditor) ruleEditor.refreshAfterChild(); if (parent instanceof TConstructAdapterScreen tconstructAdapter) tconstructAdapter.refreshAfterChild(); if (parent instanceof CuriosAdapterScreen curiosAdapter) curiosAdapter.refreshAfterChild(); return true; } return super.m_7933_(keyCode, scanCode, modifiers); }
    @Override public boolean m_7043_() { return false; }
}
