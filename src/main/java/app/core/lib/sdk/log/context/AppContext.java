/*
 * Holds the application Context in a static field for code that has no Context of its own; set
 * must run before get, which returns null until then.
 */
package app.core.lib.sdk.log.context;

import android.content.Context;

/**
 * The app's Context, set by the app when it starts.
 */
public final class AppContext {

    private static Context context;

    public static void set(Context context) {
        AppContext.context = context.getApplicationContext();
    }

    public static Context get() {
        return context;
    }
}
