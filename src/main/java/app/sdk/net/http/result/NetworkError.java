/*
 * Checked exception wrapping the IOException that stopped a request from completing.
 */
package app.sdk.net.http.result;

import java.io.IOException;

/**
 * The server could not be reached.
 */
public class NetworkError extends Exception {

    public NetworkError(IOException cause) {
        super(cause);
    }
}
