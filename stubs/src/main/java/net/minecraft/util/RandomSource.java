// Stand-in for Minecraft's random source.
package net.minecraft.util;

import java.util.Random;

/**
 * Unlike Minecraft's RandomSource, this stub has no nextFloat, nextDouble or nextLong.
 */
public interface RandomSource {
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            public double nextGaussian() {
                return random.nextGaussian();
            }

            public void setSeed(long seed) {
                random.setSeed(seed);
            }
        };
    }

    void setSeed(long seed);

    int nextInt(int bound);

    double nextGaussian();
}
