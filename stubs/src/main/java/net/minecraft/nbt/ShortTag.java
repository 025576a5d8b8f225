// Stand-in for net.minecraft.nbt.ShortTag: an immutable short tag (type id 2).
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) {
        this.data = data;
    }

    public static ShortTag m_129258_(short data) { // valueOf
        return new ShortTag(data);
    }

    public byte m_7060_() { return 2; } // getId

    public Tag m_6426_() { return this; } // copy (immutable)

    public Number m_8103_() { return data; } // getAsNumber

    @Override
    public String toString() { return String.valueOf(data) + "s"; }
}
