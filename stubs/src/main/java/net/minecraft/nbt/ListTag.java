// Stand-in for net.minecraft.nbt.ListTag: a list of tags that all share one type id (type id 9).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag extends java.util.AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), (byte) TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    public byte m_7060_() { return TAG_LIST; } // getId

    public int m_7264_() { return type; } // getElementType

    public ListTag m_6426_() { // copy (deep)
        List<Tag> copied = new ArrayList<>(list.size());
        for (Tag tag : list) copied.add(tag.m_6426_());
        return new ListTag(copied, type);
    }

    @Override public Tag get(int index) { return list.get(index); }

    @Override public int size() { return list.size(); }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!accepts(tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
        list.set(index, tag);
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    private boolean accepts(Tag tag) {
        if (tag == null || tag.m_7060_() == TAG_END) return false;
        if (type == TAG_END) {
            type = tag.m_7060_();
            return true;
        }
        return type == tag.m_7060_();
    }

    public CompoundTag m_128728_(int index) { // getCompound
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    public String m_128778_(int index) { // getString
        if (index >= 0 && index < list.size()) {
            Tag tag = list.get(index);
            return tag instanceof StringTag ? tag.m_7916_() : tag.toString();
        }
        return "";
    }

    @Override
    public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }

    @Override
    public int hashCode() { return list.hashCode(); }

    @Override
    public String m_7916_() { return toString(); } // getAsString

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
