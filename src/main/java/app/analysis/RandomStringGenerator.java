package app.analysis;

import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Produces strings of fixed length with characters drawn uniformly, with replacement, from the
 * given alphabet.
 */
public class RandomStringGenerator {
    public static final String LOWERCASE_LETTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase(Locale.ROOT);

    public static final String ALPHANUMERIC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + LOWERCASE_LETTERS + "0123456789";

    private final Random random;
    private final char[] alphabet;
    /**
     * Reused by every call, so concurrent calls on one instance can mix characters. Each call
     * still returns a new String.
     */
    private final char[] buffer;

    /**
     * Creates a {@code RandomStringGenerator}.
     *
     * @param length   The exact number of characters in the generated {@link String}s.
     * @param random   The source of randomness.
     * @param alphabet All possible characters in the generated {@link String}s.
     */
    public RandomStringGenerator(int length, Random random, String alphabet) {
        if (length < 1) {
            throw new IllegalArgumentException();
        }
        if (alphabet.length() < 2) {
            throw new IllegalArgumentException();
        }

        this.random = Objects.requireNonNull(random);
        this.alphabet = alphabet.toCharArray();
        this.buffer = new char[length];
    }

    /**
     * Creates a {@link String}.
     */
    public String generate() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = alphabet[random.nextInt(alphabet.length)];
        }
        return new String(buffer);
    }
}
