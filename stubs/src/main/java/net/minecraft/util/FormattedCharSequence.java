// Stand-in for net.minecraft.util.FormattedCharSequence: styled text fed code point by code point to a sink.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true; // EMPTY

    boolean m_13731_(FormattedCharSink sink); // accept

    static FormattedCharSequence m_13714_(String text, Style style) { // forward
        return text.isEmpty() ? f_13691_ : sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
