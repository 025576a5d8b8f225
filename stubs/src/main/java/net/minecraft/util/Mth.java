// Stand-in for net.minecraft.util.Mth: the math helpers called.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int m_14045_(int value, int min, int max) { // clamp(int)
        return Math.min(Math.max(value, min), max);
    }
}
