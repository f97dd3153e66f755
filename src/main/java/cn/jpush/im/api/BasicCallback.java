package cn.jpush.im.api;

/**
 * Base of the API's callbacks: every task holds its callback under this type, and
 * CallbackDispatcher hands a result on through {@link #deliver}.
 */
public abstract class BasicCallback {

    /**
     * Calls the subclass's typed gotResult.
     *
     * @param results the result objects; a typed callback takes the first, or null
     */
    public abstract void deliver(int responseCode, String responseMessage, Object[] results);
}
