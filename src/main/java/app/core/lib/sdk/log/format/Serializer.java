/*
 * Formats an int as its decimal string through one shared instance, so 42 becomes "42".
 */
package app.core.lib.sdk.log.format;

/**
 * Writes the values that log uploads send in their headers.
 */
public final class Serializer {

    private static final Serializer instance = new Serializer();

    public static Serializer get() {
        return instance;
    }

    public String format(int value) {
        return Integer.toString(value);
    }
}
