package monterey.util;

import java.util.Random;

/**
 * Builds random ids over a 62-character alphabet of lower and upper case letters and digits.
 */
public class IdGenerator {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new Random();

    /** @return that many random letters and digits */
    public static String makeRandomId(int length) {
        // Length 8 gives eight characters, each drawn uniformly from the 62; length 0 gives the
        // empty string.
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return result.toString();
    }
}
