/*
 * Holds the signed-in user's id and app key in static fields; until set runs, the getters return 0
 * and null.
 */
package app.sdk.im;

/**
 * The signed-in user and the app's key, set by the app once the user has signed in.
 */
public final class AppConfig {

    private static long currentUid;
    private static String appKey;

    public static void set(long currentUid, String appKey) {
        AppConfig.currentUid = currentUid;
        AppConfig.appKey = appKey;
    }

    public static long getCurrentUid() {
        return currentUid;
    }

    public static String getAppKey() {
        return appKey;
    }
}
