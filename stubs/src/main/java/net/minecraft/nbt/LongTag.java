// Stand-in for net.minecraft.nbt.LongTag: an immutable long tag (type id 4).
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    public static LongTag m_128882_(long data) { // valueOf
        return new LongTag(data);
    }

    public byte m_7060_() { return 4; } // getId

    public Tag m_6426_() { return this; } // copy (immutable)

    public Number m_8103_() { return data; } // getAsNumber

    @Override
    public String toString() { return String.valueOf(data) + "L"; }
}
