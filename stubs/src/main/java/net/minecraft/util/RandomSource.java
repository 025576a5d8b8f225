// Stand-in for net.minecraft.util.RandomSource: a random number source (java.util.Random inside).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() { // create
        return new JavaRandom(new Random());
    }

    int m_188503_(int bound); // nextInt(bound)

    double m_188500_(); // nextDouble

    /** The java.util.Random-backed source. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) {
            this.random = random;
        }

        public int m_188503_(int bound) { // nextInt(bound)
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            return random.nextInt(bound);
        }

        public double m_188500_() { return random.nextDouble(); } // nextDouble
    }
}
