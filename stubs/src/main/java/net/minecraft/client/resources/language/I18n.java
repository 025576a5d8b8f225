// Stand-in for net.minecraft.client.resources.language.I18n: translations through Language (the lang files on the class path).
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import net.minecraft.locale.Language;

public class I18n {
    private I18n() {
    }

    public static String m_118938_(String key, Object... args) { // get
        String pattern = Language.m_128107_().m_118919_(key, key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
