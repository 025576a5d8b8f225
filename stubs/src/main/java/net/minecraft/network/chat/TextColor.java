// Stand-in for net.minecraft.network.chat.TextColor: an RGB text colour, named when it is a legacy colour.
package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor m_131270_(ChatFormatting format) { // fromLegacyFormat
        Integer rgb = format.m_126665_(); // getColor
        return rgb == null ? null : new TextColor(rgb, format.m_126666_()); // getName
    }

    public static TextColor m_131266_(int rgb) { // fromRgb
        // This stub gives a legacy colour's name to a matching RGB value, so m_131274_ returns
        // that name. Vanilla fromRgb makes an unnamed colour, which serializes as "#RRGGBB".
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.m_126665_() != null && f.m_126665_() == (rgb & 0xFFFFFF)) return new TextColor(rgb, f.m_126666_());
        }
        return new TextColor(rgb, null);
    }

    public String m_131274_() { // serialize
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }

    @Override
    public boolean equals(Object o) { return o instanceof TextColor c && c.value == value; }

    @Override
    public int hashCode() { return Integer.hashCode(value); }

    @Override
    public String toString() { return m_131274_(); }
}
