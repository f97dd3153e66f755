/*
 * Adapts the untyped deliver call to a typed gotResult by taking the first result object.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

/**
 * A callback that gets one result of type T.
 */
public abstract class RequestCallback<T> extends BasicCallback {

    public abstract void gotResult(int responseCode, String responseMessage, T result);

    @Override
    @SuppressWarnings("unchecked")
    public void deliver(int responseCode, String responseMessage, Object[] results) {
        // The cast is unchecked, so a result of the wrong type fails in the subclass's gotResult
        // rather than here.
        gotResult(responseCode, responseMessage, results.length > 0 ? (T) results[0] : null);
    }
}
