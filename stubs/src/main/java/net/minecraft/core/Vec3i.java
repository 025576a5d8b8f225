// Stand-in for net.minecraft.core.Vec3i: an immutable integer triple (base of BlockPos).
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private final int x;
    private final int y;
    private final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() { return x; } // getX

    public int m_123342_() { return y; } // getY

    public int m_123343_() { return z; } // getZ

    public double m_123331_(Vec3i other) { // distSqr
        double dx = x - other.m_123341_();
        double dy = y - other.m_123342_();
        double dz = z - other.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.m_123341_() == x && v.m_123342_() == y && v.m_123343_() == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    public int compareTo(Vec3i other) {
        if (y != other.m_123342_()) return y - other.m_123342_();
        if (z != other.m_123343_()) return z - other.m_123343_();
        return x - other.m_123341_();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
