// Stand-in for net.minecraft.nbt.DoubleTag: an immutable double tag (type id 6).
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    public static DoubleTag m_128500_(double data) { // valueOf
        return new DoubleTag(data);
    }

    public byte m_7060_() { return 6; } // getId

    public Tag m_6426_() { return this; } // copy (immutable)

    public Number m_8103_() { return data; } // getAsNumber

    @Override
    public String toString() { return String.valueOf(data) + "d"; }
}
