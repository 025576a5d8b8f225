/*
 * Shows a window where the local player spreads points over six abilities, and sends each choice
 * to the server as chat commands. open() or openFromClientPlayer() builds the screen from scores
 * and point totals. The buttons made at setup call change(), which checks with
 * DndAbilityAllocation, updates the player's local attribute and sends a set command. confirm()
 * resends every score, adds one apply command and then clears the shown screen. The button setup,
 * renderColumn and hoveredSlot share one slot layout and all read the values array.
 */
package com.ixbevan.zqdnd.client;

import com.ixbevan.zqdnd.attribute.DndAbilityAllocation;
import com.ixbevan.zqdnd.attribute.DndAbilityConfig;
import com.ixbevan.zqdnd.attribute.OriginsBridge;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.lwjgl.glfw.GLFW;

public final class DndAbilityScreen extends Screen {
    private static final int WINDOW_WIDTH = 340;
    private static final int WINDOW_HEIGHT = 220;
    private static final int ROW_HEIGHT = 27;
    private static final int COLUMN_WIDTH = 160;
    // Maps on-screen slot (column-major, 3 rows per column) to ability index.
    private static final int[] ATTRIBUTE_INDICES = new int[]{0, 3, 1, 2, 5, 4};
    /**
     * IDS and NAMES are indexed by ability index, and index i must name the same ability as
     * DndAbilityAllocation.entries()[i], because applyLocalBase uses the entries array while
     * sendAbilitySetCommand uses IDS.
     */
    private static final String[] IDS = new String[]{"li_liang", "ti_zhi", "zhi_li", "min_jie", "mei_li", "gan_zhi"};
    private static final Component[] NAMES = new Component[]{Component.m_237115_("attribute.zqdnd.li_liang"), Component.m_237115_("attribute.zqdnd.ti_zhi"), Component.m_237115_("attribute.zqdnd.zhi_li"), Component.m_237115_("attribute.zqdnd.min_jie"), Component.m_237115_("attribute.zqdnd.mei_li"), Component.m_237115_("attribute.zqdnd.gan_zhi")};
    private final int totalPoints;
    private final int raceExtraPoints;
    /**
     * Working copy of the scores, indexed by ability; only change() edits it after construction.
     */
    private final int[] values;
    private int guiLeft;
    private int guiTop;
    private Button confirmButton;
    private final Button[] minusButtons = new Button[ATTRIBUTE_INDICES.length];
    private final Button[] plusButtons = new Button[ATTRIBUTE_INDICES.length];
    /**
     * Drawn under the columns only when non-empty; change() resets it to empty.
     */
    private String statusMessage = "";

    private DndAbilityScreen(int[] values, int totalPoints, int raceExtraPoints) {
        super(Component.m_237115_("screen.zq_dnd.dnd_attributes.title"));
        this.values = values.clone();
        this.totalPoints = totalPoints;
        this.raceExtraPoints = raceExtraPoints;
    }

    /**
     * Does nothing for a null array or one whose length differs from
     * DndAbilityAllocation.entries(); it works on a clone, so the caller's array is left
     * unaltered.
     */
    public static void open(int[] values, int totalPoints, int raceExtraPoints) {
        if (values != null && values.length == DndAbilityAllocation.entries().length) {
            int[] normalized = values.clone();

            for (int i = 0; i < normalized.length; i++) {
                normalized[i] = Mth.m_14045_(normalized[i], DndAbilityAllocation.MIN_ALLOCATION_VALUE, DndAbilityAllocation.MAX_ALLOCATION_VALUE);
            }

            Minecraft.m_91087_().m_91152_(new DndAbilityScreen(normalized, totalPoints, raceExtraPoints));
        }
    }

    /**
     * Does nothing without a local player, or while this screen is already shown, so a second call
     * keeps the open screen and its unconfirmed edits.
     */
    public static void openFromClientPlayer() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && !(minecraft.f_91080_ instanceof DndAbilityScreen)) {
            DndAbilityAllocation.RegistryEntry[] entries = DndAbilityAllocation.entries();
            int[] values = new int[entries.length];

            for (int i = 0; i < entries.length; i++) {
                AttributeInstance instance = minecraft.f_91074_.m_21051_(entries[i].attribute());
                // An ability with no attribute instance on the player starts at
                // MIN_ALLOCATION_VALUE; a present value is rounded first, e.g. 12.5 becomes 13.
                values[i] = Mth.m_14045_((int) Math.round(instance == null ? DndAbilityAllocation.MIN_ALLOCATION_VALUE : instance.m_22115_()),
                        DndAbilityAllocation.MIN_ALLOCATION_VALUE, DndAbilityAllocation.MAX_ALLOCATION_VALUE);
            }

            OriginsBridge.Snapshot snapshot = OriginsBridge.inspect(minecraft.f_91074_);
            // An incomplete Origins snapshot gives no race points, and the totals are then
            // computed from a snapshot built as (true, 0, 0).
            int raceExtraPoints = snapshot.complete() ? snapshot.raceExtraPoints() : 0;
            int totalPoints = DndAbilityAllocation.totalPoints(snapshot.complete() ? snapshot : new OriginsBridge.Snapshot(true, 0, 0));
            open(values, totalPoints, raceExtraPoints);
        }
    }

    protected void m_7856_() {
        super.m_7856_();
        // Centres the fixed 340 by 220 window; for example, a width of 854 gives guiLeft = (854 -
        // 340) / 2 = 257.
        this.guiLeft = (this.f_96543_ - WINDOW_WIDTH) / 2;
        this.guiTop = (this.f_96544_ - WINDOW_HEIGHT) / 2;

        // Slot i goes to column i / 3, row i % 3; these offsets must match renderColumn and
        // hoveredSlot.
        for (int i = 0; i < ATTRIBUTE_INDICES.length; i++) {
            int row = i % 3;
            int column = i / 3;
            int baseX = this.guiLeft + 12 + column * COLUMN_WIDTH;
            int y = this.guiTop + 51 + row * ROW_HEIGHT;
            int index = ATTRIBUTE_INDICES[i];
            // Each lambda captures the ability index rather than the slot, so the slot 1 buttons
            // change ability 3. Minus sits at baseX+74 and plus at baseX+119, with the 24-pixel
            // value box drawn at baseX+91 between them.
            this.minusButtons[i] = Button.m_253074_(Component.m_237113_("-"), button -> this.change(index, -1)).m_252987_(baseX + 74, y - 2, 16, 18).m_253136_();
            this.plusButtons[i] = Button.m_253074_(Component.m_237113_("+"), button -> this.change(index, 1)).m_252987_(baseX + 119, y - 2, 16, 18).m_253136_();
            this.m_142416_(this.minusButtons[i]);
            this.m_142416_(this.plusButtons[i]);
        }

        this.confirmButton = this.m_142416_(
                Button.m_253074_(Component.m_237115_("screen.zq_dnd.dnd_attributes.confirm"), button -> this.confirm())
                        .m_252987_(this.guiLeft + 120, this.guiTop + 188, 100, 20)
                        .m_253136_()
        );
        // Must run after every button exists, since refreshButtons writes to all of them,
        // confirmButton included.
        this.refreshButtons();
    }

    /**
     * A click that DndAbilityAllocation refuses returns with no change. Otherwise the score moves
     * by one, the button states refresh, and the new score is both applied locally and sent, so
     * each click reaches the server before confirm.
     */
    private void change(int index, int direction) {
        if (direction > 0) {
            if (!DndAbilityAllocation.canIncrease(this.totalPoints, this.values, index)) {
                return;
            }
        } else if (!DndAbilityAllocation.canDecrease(this.values, index)) {
            return;
        }

        this.values[index] = Mth.m_14045_(this.values[index] + direction, DndAbilityAllocation.MIN_ALLOCATION_VALUE, DndAbilityAllocation.MAX_ALLOCATION_VALUE);
        this.statusMessage = "";
        this.refreshButtons();
        applyLocalBase(index, this.values[index]);
        sendAbilitySetCommand(index, this.values[index]);
    }

    private void refreshButtons() {
        for (int i = 0; i < ATTRIBUTE_INDICES.length; i++) {
            int index = ATTRIBUTE_INDICES[i];
            this.minusButtons[i].f_93623_ = this.values[index] > DndAbilityAllocation.MIN_ALLOCATION_VALUE;
            // Plus uses the same canIncrease test that change() applies, so a disabled plus
            // matches a refused click; confirm stays enabled however many points remain.
            this.plusButtons[i].f_93623_ = DndAbilityAllocation.canIncrease(this.totalPoints, this.values, index);
        }

        this.confirmButton.f_93623_ = true;
    }

    /**
     * Resends every score, not only the changed ones, then one apply command listing all scores in
     * ability order; Enter also reaches here.
     */
    private void confirm() {
        for (int i = 0; i < this.values.length; i++) {
            applyLocalBase(i, this.values[i]);
            sendAbilitySetCommand(i, this.values[i]);
        }

        sendAbilityApplyCommand();
        Minecraft.m_91087_().m_91152_(null);
    }

    /**
     * An out-of-range index, a missing player or a missing attribute instance is skipped without
     * error.
     */
    private static void applyLocalBase(int index, int value) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            DndAbilityAllocation.RegistryEntry[] entries = DndAbilityAllocation.entries();
            if (index >= 0 && index < entries.length) {
                AttributeInstance instance = mc.f_91074_.m_21051_(entries[index].attribute());
                if (instance != null) {
                    instance.m_22100_(value);
                }
            }
        }
    }

    private static void sendAbilitySetCommand(int index, int value) {
        if (index >= 0 && index < IDS.length) {
            // For index 3 and a score of 14 this sends "zq_dnd ability set min_jie 14"; an index
            // outside IDS sends nothing.
            sendCommand("zq_dnd ability set " + IDS[index] + " " + value);
        }
    }

    private void sendAbilityApplyCommand() {
        // With scores 10, 12, 8, 14, 15, 13 the command is "zq_dnd ability apply 10 12 8 14 15
        // 13".
        StringBuilder b = new StringBuilder("zq_dnd ability apply");
        for (int value : this.values) {
            b.append(' ').append(value);
        }

        sendCommand(b.toString());
    }

    private static void sendCommand(String command) {
        Minecraft mc = Minecraft.m_91087_();
        // Dropped without notice when there is no player or its f_108617_ field is null; the
        // command text has no leading slash.
        if (mc.f_91074_ != null && mc.f_91074_.f_108617_ != null) {
            mc.f_91074_.f_108617_.m_246623_(command);
        }
    }

    public boolean m_6913_() {
        return false;
    }

    public void m_7379_() {
        super.m_7379_();
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter and keypad Enter confirm and consume the key; every other key goes to the base
        // handling.
        if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        } else {
            this.confirm();
            return true;
        }
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background and window are drawn before the widgets and the tooltip after them, so the
        // tooltip lies over the buttons.
        this.renderDndBackground(graphics);
        this.renderWindow(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int hoveredSlot = this.hoveredSlot(mouseX, mouseY);
        if (hoveredSlot >= 0) {
            int attrIndex = ATTRIBUTE_INDICES[hoveredSlot];
            String description = DndAbilityConfig.description("zqdnd:" + IDS[attrIndex]);
            // The description is looked up by the ability id prefixed with "zqdnd:" and wrapped at
            // 220 pixels.
            List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237113_(description), 220);
            graphics.m_280245_(this.f_96547_, lines, mouseX, mouseY);
        }
    }

    private void renderDndBackground(GuiGraphics graphics) {
        graphics.m_280120_(0, 0, this.f_96543_, this.f_96544_, -5, -535095790, -536147704);
    }

    private void renderWindow(GuiGraphics graphics) {
        int right = this.guiLeft + WINDOW_WIDTH;
        int bottom = this.guiTop + WINDOW_HEIGHT;
        // Nested rectangles, each inset by 4 or 2 pixels, form the framed window; the title plate
        // below is inset 55 pixels from each side.
        graphics.m_280509_(this.guiLeft - 4, this.guiTop - 4, right + 4, bottom + 4, -1879048192);
        graphics.m_280509_(this.guiLeft, this.guiTop, right, bottom, -266660076);
        graphics.m_280509_(this.guiLeft + 2, this.guiTop + 2, right - 2, bottom - 2, -9676472);
        graphics.m_280509_(this.guiLeft + 4, this.guiTop + 4, right - 4, bottom - 4, -266594025);
        int plateLeft = this.guiLeft + 55;
        int plateRight = right - 55;
        graphics.m_280509_(plateLeft - 2, this.guiTop + 8, plateRight + 2, this.guiTop + 28, -15790836);
        graphics.m_280509_(plateLeft, this.guiTop + 9, plateRight, this.guiTop + 27, -10006468);
        graphics.m_280509_(plateLeft + 2, this.guiTop + 11, plateRight - 2, this.guiTop + 25, -14476007);
        Component title = Component.m_237115_("screen.zq_dnd.dnd_attributes.title");
        graphics.m_280653_(this.f_96547_, title, this.f_96543_ / 2, this.guiTop + 14, -1451588);
        // Remaining points are recomputed every frame from the values, so they follow each change
        // without extra state.
        Component remaining = Component.m_237110_("screen.zq_dnd.dnd_attributes.remaining", DndAbilityAllocation.remaining(this.totalPoints, this.values));
        graphics.m_280614_(this.f_96547_, remaining, this.guiLeft + 13, this.guiTop + 34, -1583689, false);
        Component raceExtra = Component.m_237110_("screen.zq_dnd.dnd_attributes.race_extra", this.raceExtraPoints);
        graphics.m_280614_(this.f_96547_, raceExtra, this.guiLeft + 174, this.guiTop + 34, -2046822, false);
        if (!this.statusMessage.isEmpty()) {
            graphics.m_280137_(this.f_96547_, this.statusMessage, this.f_96543_ / 2, this.guiTop + 171, -1990246);
        }

        this.renderColumn(graphics, 0);
        this.renderColumn(graphics, 1);
    }

    private void renderColumn(GuiGraphics graphics, int column) {
        int baseX = this.guiLeft + 12 + column * COLUMN_WIDTH;

        for (int row = 0; row < 3; row++) {
            int uiIndex = column * 3 + row;
            int index = ATTRIBUTE_INDICES[uiIndex];
            int y = this.guiTop + 51 + row * ROW_HEIGHT;
            graphics.m_280614_(this.f_96547_, NAMES[index], baseX, y, -1845824, false);
            int modifier = modifier(this.values[index]);
            Component modifierText = Component.m_237115_("screen.zq_dnd.dnd_attributes.modifier")
                    .m_6881_()
                    .m_7220_(Component.m_237113_(signedModifier(modifier)));
            // Negative modifiers are drawn in a different colour from zero and positive ones.
            graphics.m_280614_(this.f_96547_, modifierText, baseX + 28, y, modifier >= 0 ? -3811662 : -2644837, false);
            int valueX = baseX + 91;
            graphics.m_280509_(valueX, y - 3, valueX + 24, y + 17, -13949664);
            graphics.m_280509_(valueX + 2, y - 1, valueX + 22, y + 15, -15593715);
            graphics.m_280137_(this.f_96547_, Integer.toString(this.values[index]), valueX + 12, y + 1, -990516);
        }
    }

    /**
     * Hit boxes start 6 pixels above the label row and cover 141 by 24 pixels. For example, a
     * mouse at guiLeft+180, guiTop+75 misses column 0 (x up to guiLeft+152) and hits column 1
     * (guiLeft+172 to +312) and row 1 (guiTop+72 to +95). That gives slot 4, which
     * ATTRIBUTE_INDICES maps to ability 5, gan_zhi.
     */
    private int hoveredSlot(int mouseX, int mouseY) {
        for (int column = 0; column < 2; column++) {
            int baseX = this.guiLeft + 12 + column * COLUMN_WIDTH;

            for (int row = 0; row < 3; row++) {
                int uiIndex = column * 3 + row;
                int y = this.guiTop + 45 + row * ROW_HEIGHT;
                if (mouseX >= baseX && mouseX <= baseX + 140 && mouseY >= y && mouseY <= y + 23) {
                    return uiIndex;
                }
            }
        }

        return -1;
    }

    private static String signedModifier(int modifier) {
        // Zero counts as non-negative: 0 gives "+0", while -1 gives "-1".
        return modifier >= 0 ? "+" + modifier : Integer.toString(modifier);
    }

    // D&D ability modifier: floor((score - 10) / 2).
    private static int modifier(int value) {
        // Rounds toward negative infinity: 9 gives floorDiv(-1, 2) = -1 where plain division would
        // give 0, and 15 gives 2.
        return Math.floorDiv(value - 10, 2);
    }
}
