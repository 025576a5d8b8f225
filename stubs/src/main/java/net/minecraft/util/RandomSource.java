// Stand-in for net.minecraft.util.RandomSource: a random number source (java.util.Random inside).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() { // create
        return new JavaRandom(new Random());
    }

    static RandomSource m_216335_(long seed) { // create(seed)
        return new JavaRandom(new Random(seed));
    }

    void m_188584_(long seed); // setSeed

    int m_188502_(); // nextInt

    int m_188503_(int bound); // nextInt(bound)

    long m_188505_(); // nextLong

    boolean m_188499_(); // nextBoolean

    float m_188501_(); // nextFloat

    double m_188500_(); // nextDouble

    double m_188583_(); // nextGaussian

    default int m_216339_(int min, int maxInclusive) { // nextIntBetweenInclusive
        return m_188503_(maxInclusive - min + 1) + min;
    }

    /** The java.util.Random-backed source. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) {
            this.random = random;
        }

        public void m_188584_(long seed) { random.setSeed(seed); } // setSeed

        public int m_188502_() { return random.nextInt(); } // nextInt

        public int m_188503_(int bound) { // nextInt(bound)
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            return random.nextInt(bound);
        }

        public long m_188505_() { return random.nextLong(); } // nextLong

        public boolean m_188499_() { return random.nextBoolean(); } // nextBoolean

        public float m_188501_() { return random.nextFloat(); } // nextFloat

        public double m_188500_() { return random.nextDouble(); } // nextDouble

        public double m_188583_() { return random.nextGaussian(); } // nextGaussian
    }
}
