// Stand-in for net.minecraft.nbt.ByteTag: an immutable byte tag (type id 1).
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static ByteTag m_128266_(byte data) { // valueOf
        return new ByteTag(data);
    }

    public static ByteTag m_128273_(boolean value) { // valueOf(boolean)
        return new ByteTag(value ? (byte) 1 : (byte) 0);
    }

    public byte m_7060_() { return 1; } // getId

    public Tag m_6426_() { return this; } // copy (immutable)

    public Number m_8103_() { return data; } // getAsNumber

    @Override
    public String toString() { return String.valueOf(data) + "b"; }
}
