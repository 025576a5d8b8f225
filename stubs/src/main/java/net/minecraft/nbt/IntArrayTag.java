// Stand-in for net.minecraft.nbt.IntArrayTag: a int array tag (type id 11).
package net.minecraft.nbt;

/**
 * Unlike vanilla, this stub is not a list tag and has no per-element access.
 */
public class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public int[] m_128648_() { return data; } // getAsIntArray

    public byte m_7060_() { return 11; } // getId

    public Tag m_6426_() { return new IntArrayTag(data.clone()); } // copy

    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag t && java.util.Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(data[i]).append("");
        }
        return sb.append(']').toString();
    }
}
