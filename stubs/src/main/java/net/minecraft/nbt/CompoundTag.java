// Stand-in for net.minecraft.nbt.CompoundTag: a map from names to tags (type id 10), vanilla getters' defaults.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Unlike vanilla, this stub has no raw get or merge, and no float, short, byte-put or array typed
 * accessors; only the members below exist.
 */
public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_VALUE = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new HashMap<>());
    }

    protected CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    public byte m_7060_() { return TAG_COMPOUND; } // getId

    public CompoundTag m_6426_() { // copy (deep)
        Map<String, Tag> copied = new HashMap<>();
        for (Map.Entry<String, Tag> e : tags.entrySet()) copied.put(e.getKey(), e.getValue().m_6426_());
        return new CompoundTag(copied);
    }

    public Set<String> m_128431_() { return tags.keySet(); } // getAllKeys

    public boolean m_128456_() { return tags.isEmpty(); } // isEmpty

    public Tag m_128365_(String key, Tag value) { // put
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void m_128376_(String key, short value) { tags.put(key, ShortTag.m_129258_(value)); } // putShort

    public void m_128405_(String key, int value) { tags.put(key, IntTag.m_128679_(value)); } // putInt

    public void m_128356_(String key, long value) { tags.put(key, LongTag.m_128882_(value)); } // putLong

    public void m_128347_(String key, double value) { tags.put(key, DoubleTag.m_128500_(value)); } // putDouble

    public void m_128359_(String key, String value) { tags.put(key, StringTag.m_129297_(value)); } // putString

    public void m_128379_(String key, boolean value) { tags.put(key, ByteTag.m_128273_(value)); } // putBoolean

    public void m_128362_(String key, UUID value) { // putUUID (as a 4-int array, as vanilla)
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public boolean m_128403_(String key) { // hasUUID
        return tags.get(key) instanceof IntArrayTag t && t.m_128648_().length == 4;
    }

    public UUID m_128342_(String key) { // getUUID
        // A missing key or a tag of another type gives IllegalArgumentException here, whereas
        // vanilla throws NullPointerException for a missing key and words its messages
        // differently.
        if (!(tags.get(key) instanceof IntArrayTag t) || t.m_128648_().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4");
        }
        int[] a = t.m_128648_();
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    public byte m_128435_(String key) { // getTagType
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.m_7060_();
    }

    public boolean m_128441_(String key) { return tags.containsKey(key); } // contains

    public boolean m_128425_(String key, int type) { // contains(key, type); 99 = any number
        int id = m_128435_(key);
        if (id == type) return true;
        if (type != TAG_ANY_NUMERIC) return false;
        return id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    public byte m_128445_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7063_(); } // getByte

    public int m_128451_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7047_(); } // getInt

    public long m_128454_(String key) { NumericTag n = number(key); return n == null ? 0L : n.m_7046_(); } // getLong

    public double m_128459_(String key) { NumericTag n = number(key); return n == null ? 0.0D : n.m_7061_(); } // getDouble

    public boolean m_128471_(String key) { return m_128445_(key) != 0; } // getBoolean

    public String m_128461_(String key) { // getString
        return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
    }

    public CompoundTag m_128469_(String key) { // getCompound (a fresh empty tag when missing, not stored)
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag m_128437_(String key, int elementType) { // getList (empty unless the element type matches)
        if (tags.get(key) instanceof ListTag list) {
            if (list.isEmpty() || list.m_7264_() == elementType) return list;
        }
        return new ListTag();
    }

    public void m_128473_(String key) { tags.remove(key); } // remove

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String m_7916_() { return toString(); } // getAsString

    @Override
    public String toString() { // SNBT, keys sorted
        StringBuilder sb = new StringBuilder("{");
        for (String key : new java.util.TreeSet<>(tags.keySet())) {
            if (sb.length() > 1) sb.append(',');
            sb.append(SIMPLE_VALUE.matcher(key).matches() ? key : StringTag.quoteAndEscape(key)).append(':').append(tags.get(key));
        }
        return sb.append('}').toString();
    }
}
