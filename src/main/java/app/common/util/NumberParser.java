package app.common.util;

/**
 * Typed decimal numbers.
 */
public class NumberParser {

    /**
     * The text in the form Double.valueOf reads: trimmed, with a decimal comma as '.'.
     */
    public static String normalize(String value) {
        return value.trim().replace(',', '.');
    }
}
