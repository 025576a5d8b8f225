// Stand-in for net.minecraft.nbt.FloatTag: an immutable float tag (type id 5).
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag m_128566_(float data) { // valueOf
        return new FloatTag(data);
    }

    public byte m_7060_() { return 5; } // getId

    public Tag m_6426_() { return this; } // copy (immutable)

    public Number m_8103_() { return data; } // getAsNumber

    @Override
    public String toString() { return String.valueOf(data) + "f"; }
}
