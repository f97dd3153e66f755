package app.sdk.im;

/**
 * The server's settings, set by the app.
 */
public final class ApiConstants {

    /** The address that a group id is appended to. */
    public static String baseUrl;
}
