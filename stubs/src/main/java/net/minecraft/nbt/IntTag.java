// Stand-in for net.minecraft.nbt.IntTag: an immutable int tag (type id 3).
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    public static IntTag m_128679_(int data) { // valueOf
        return new IntTag(data);
    }

    public byte m_7060_() { return 3; } // getId

    public Tag m_6426_() { return this; } // copy (immutable)

    public Number m_8103_() { return data; } // getAsNumber

    @Override
    public String toString() { return String.valueOf(data) + ""; }
}
