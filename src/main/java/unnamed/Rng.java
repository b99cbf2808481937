package unnamed;

import java.util.Random;

/**
 * The game's random numbers.
 */
public final class Rng {
    private static final Random random = new Random();

    /** A number from 0 to n - 1. */
    public static int nextInt(int n) {
        return random.nextInt(n);
    }

    /** True once in n tries. */
    public static boolean roll(int n) {
        return nextInt(n) == 0;
    }
}
