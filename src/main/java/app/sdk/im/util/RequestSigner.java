/*
 * Builds a Basic Authorization value from appKey, a colon and uid, Base64-encoded from their UTF-8
 * bytes.
 */
package app.sdk.im.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Signs requests to the server.
 */
public final class RequestSigner {

    /**
     * @return the Authorization header value: Basic credentials of the app key and the user id
     */
    public static String sign(String uid, String appKey) {
        String credentials = appKey + ":" + uid;
        // NO_WRAP keeps line breaks out of the header value.
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
