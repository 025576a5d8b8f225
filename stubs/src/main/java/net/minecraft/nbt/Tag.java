// Stand-in for net.minecraft.nbt.Tag: a named-binary-tag value with the vanilla type ids.
package net.minecraft.nbt;

public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_DOUBLE = 6;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_ANY_NUMERIC = 99;

    byte m_7060_(); // getId

    Tag m_6426_(); // copy

    default String m_7916_() { // getAsString
        return toString();
    }
}
