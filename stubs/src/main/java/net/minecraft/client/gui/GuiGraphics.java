// Stand-in for net.minecraft.client.gui.GuiGraphics: draws nothing, records the text and items it is asked to draw.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final List<String> drawnText = new ArrayList<>();
    private final List<ItemStack> drawnItems = new ArrayList<>();
    private final List<int[]> drawnAt = new ArrayList<>();
    private int fills;

    /** Host: graphics for the given client (vanilla also takes a buffer source). */
    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public PoseStack m_280168_() { // pose
        return this.pose;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) { // fill
        this.fills++;
    }

    public void m_280120_(int x1, int y1, int x2, int y2, int z, int colorFrom, int colorTo) { // fillGradient
        this.fills++;
    }

    public int m_280488_(Font font, String text, int x, int y, int color) { // drawString
        return this.m_280056_(font, text, x, y, color, true);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) { // drawString
        if (text == null) {
            return 0;
        }
        record(text, x, y);
        return x + font.m_92895_(text) + (dropShadow ? 1 : 0);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) { // drawString
        return this.m_280056_(font, text == null ? null : text.getString(), x, y, color, dropShadow);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) { // drawCenteredString
        this.m_280488_(font, text, centerX - font.m_92895_(text) / 2, y, color);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) { // drawCenteredString
        this.m_280137_(font, text == null ? null : text.getString(), centerX, y, color);
    }

    public void m_280480_(ItemStack stack, int x, int y) { // renderItem
        if (stack != null) {
            this.drawnItems.add(stack);
        }
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) { // renderItemDecorations
        // Durability bars and count overlays are pictures only; nothing to record.
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) { // renderTooltip
        for (FormattedCharSequence line : lines) {
            record(plain(line), mouseX, mouseY);
        }
    }

    /** Host: the text of a FormattedCharSequence. */
    public static String plain(FormattedCharSequence sequence) {
        StringBuilder sb = new StringBuilder();
        sequence.m_13731_((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    private void record(String text, int x, int y) {
        if (!text.isEmpty()) {
            this.drawnText.add(text);
            float[] p = this.pose.currentPose();
            this.drawnAt.add(new int[]{Math.round(p[0] + x * p[3]), Math.round(p[1] + y * p[4])});
        }
    }

    /** Host: every non-empty text drawn so far, in drawing order. */
    public List<String> drawnText() {
        return Collections.unmodifiableList(this.drawnText);
    }

    /** Host: where (screen x, y with the pose applied) the first drawString of that exact text began, or null. */
    public int[] drawnTextAt(String text) {
        int i = this.drawnText.indexOf(text);
        return i < 0 ? null : this.drawnAt.get(i).clone();
    }
}
