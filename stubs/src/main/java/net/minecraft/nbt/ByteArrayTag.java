// Stand-in for net.minecraft.nbt.ByteArrayTag: a byte array tag (type id 7).
package net.minecraft.nbt;

/**
 * Unlike vanilla, this stub offers no getter or list access for its bytes.
 */
public class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte m_7060_() { return 7; } // getId

    public Tag m_6426_() { return new ByteArrayTag(data.clone()); } // copy

    @Override
    public boolean equals(Object o) { return o instanceof ByteArrayTag t && java.util.Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(data[i]).append("B");
        }
        return sb.append(']').toString();
    }
}
