// Stand-in for net.minecraft.network.chat.MutableComponent: a component whose style and siblings can change.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    protected MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literalOf(String text) {
        return new MutableComponent(text == null ? "null" : text, null, null);
    }

    static MutableComponent translatableOf(String key, Object[] args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args);
    }

    public Style m_7383_() { return style; } // getStyle

    public List<Component> m_7360_() { return siblings; } // getSiblings

    public MutableComponent m_6270_(Style newStyle) { // setStyle
        this.style = newStyle;
        return this;
    }

    public MutableComponent m_7220_(Component sibling) { // append
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130938_(java.util.function.UnaryOperator<Style> change) { // withStyle(UnaryOperator<Style>)
        return m_6270_(change.apply(style));
    }

    public MutableComponent m_130940_(ChatFormatting format) { // withStyle(ChatFormatting)
        return m_6270_(style.m_131157_(format));
    }

    public MutableComponent m_6879_() { // plainCopy
        return new MutableComponent(literal, key, args == null ? null : args.clone());
    }

    public String ownText() {
        if (key == null) return literal;
        String pattern = Language.m_128107_().m_118919_(key, key);
        try {
            return format(pattern);
        } catch (IllegalArgumentException e) {
            return pattern; // vanilla shows the raw translation when its format is broken
        }
    }

    /** %s and %n$s take arguments in order / by position, %% is a percent sign (as vanilla). */
    private String format(String pattern) {
        StringBuilder sb = new StringBuilder();
        Matcher m = FORMAT_PATTERN.matcher(pattern);
        int next = 0;
        int end = 0;
        while (m.find(end)) {
            sb.append(pattern, end, m.start());
            end = m.end();
            String type = m.group(2);
            if ("%".equals(type) && "%%".equals(m.group())) {
                sb.append('%');
                continue;
            }
            if (!"s".equals(type)) throw new IllegalArgumentException("Unsupported format: '" + m.group() + "'");
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) throw new IllegalArgumentException("Invalid index " + index);
            Object arg = args[index];
            // A Component argument is flattened to its plain string here. Vanilla keeps it as a
            // component part, so its style and siblings survive inside the translation.
            sb.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        sb.append(pattern.substring(end));
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && java.util.Objects.equals(c.literal, literal) && java.util.Objects.equals(c.key, key)
                && Arrays.equals(c.args, args) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(literal, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
