// Stand-in for net.minecraft.nbt.LongArrayTag: a long array tag (type id 12).
package net.minecraft.nbt;

public class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public byte m_7060_() { return 12; } // getId

    public Tag m_6426_() { return new LongArrayTag(data.clone()); } // copy

    @Override
    public boolean equals(Object o) { return o instanceof LongArrayTag t && java.util.Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(data[i]).append("L");
        }
        return sb.append(']').toString();
    }
}
