// Stand-in for net.minecraft.network.chat.Component: chat text (literal or translatable, styled, with siblings).
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent m_237113_(String text) { // literal
        return MutableComponent.literalOf(text);
    }

    static MutableComponent m_237115_(String key) { // translatable
        return MutableComponent.translatableOf(key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) { // translatable(key, args)
        return MutableComponent.translatableOf(key, args);
    }

    static MutableComponent m_237119_() { // empty
        return MutableComponent.literalOf("");
    }

    Style m_7383_(); // getStyle

    List<Component> m_7360_(); // getSiblings

    /** This component's own text (translation resolved through Language), without siblings. */
    String ownText();

    default String getString() { // getString (FormattedText): own text then siblings'
        StringBuilder sb = new StringBuilder(ownText());
        for (Component sibling : m_7360_()) sb.append(sibling.getString());
        return sb.toString();
    }

    MutableComponent m_6879_(); // plainCopy (contents only)

    default MutableComponent m_6881_() { // copy (deep: style and siblings too)
        MutableComponent copy = m_6879_();
        copy.m_6270_(m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling.m_6881_());
        return copy;
    }
}
