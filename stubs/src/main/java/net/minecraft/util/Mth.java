// Stand-in for net.minecraft.util.Mth: the math helpers called.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int m_14045_(int value, int min, int max) { // clamp(int)
        return Math.min(Math.max(value, min), max);
    }

    public static float m_14036_(float value, float min, float max) { // clamp(float)
        return value < min ? min : Math.min(value, max);
    }

    public static double m_14008_(double value, double min, double max) { // clamp(double)
        return value < min ? min : Math.min(value, max);
    }

    public static int m_14107_(double value) { // floor
        return (int) Math.floor(value);
    }
}
