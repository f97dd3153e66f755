/*
 * Delivers a code, a message and result objects to a BasicCallback, either directly on the calling
 * thread or posted to the main looper.
 */
package app.sdk.im.util;

import android.os.Handler;
import android.os.Looper;

import cn.jpush.im.api.BasicCallback;

/**
 * Hands a result to a callback; a null callback is skipped.
 */
public final class CallbackDispatcher {

    /**
     * Calls the callback on the calling thread.
     */
    public static void dispatch(BasicCallback callback, int responseCode, String responseMessage, Object... results) {
        if (callback != null) {
            // The results array is passed on unchanged; a RequestCallback takes its first element,
            // or null when none was given.
            callback.deliver(responseCode, responseMessage, results);
        }
    }

    /**
     * Calls the callback on the main thread when notifyMainThread is true, else on the calling thread.
     */
    public static void dispatch(boolean notifyMainThread, final BasicCallback callback, final int responseCode,
                                final String responseMessage, final Object... results) {
        if (!notifyMainThread) {
            dispatch(callback, responseCode, responseMessage, results);
            return;
        }
        // The Handler queues the call on the main looper, so this method returns before the
        // callback runs, and the callback gets the values captured here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dispatch(callback, responseCode, responseMessage, results);
            }
        });
    }
}
