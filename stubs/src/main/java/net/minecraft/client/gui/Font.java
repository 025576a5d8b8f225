// Stand-in for net.minecraft.client.gui.Font: plain measuring, every character 6 px wide, lines 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    public Font() {
    }

    public int m_92895_(String text) { // width
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** The longest start of the text no wider than maxWidth. */
    public String m_92834_(String text, int maxWidth) { // plainSubstrByWidth
        if (text == null) {
            return "";
        }
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            if (width + CHAR_WIDTH > maxWidth) {
                break;
            }
            width += CHAR_WIDTH;
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /**
     * Word-wraps the text to lines no wider than maxWidth: breaks at the last space that fits (the
     * space is dropped), else inside the word; a line break in the text always starts a new line.
     */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) { // split (FormattedText in vanilla)
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : wrap(text == null ? "" : text.getString(), maxWidth)) {
            out.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
        }
        return out;
    }

    /** Host: the same wrapping as split, as plain strings. */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.split("\\R", -1)) {
            int[] cps = paragraph.codePoints().toArray();
            int start = 0;
            if (cps.length == 0) {
                lines.add("");
                continue;
            }
            while (start < cps.length) {
                if (cps.length - start <= perLine) {
                    lines.add(new String(cps, start, cps.length - start));
                    break;
                }
                int end = start + perLine;
                int space = -1;
                for (int i = end; i > start; i--) {
                    if (cps[i] == ' ') {
                        space = i;
                        break;
                    }
                }
                if (space > start) {
                    lines.add(new String(cps, start, space - start));
                    start = space + 1;
                } else {
                    lines.add(new String(cps, start, end - start));
                    start = end;
                }
            }
        }
        return lines;
    }
}
