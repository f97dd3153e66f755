/*
 * Checked exception carrying the whole non-2xx response, so a catcher can still read its status
 * and its body.
 */
package app.sdk.net.http.result;

/**
 * The server answered with a status other than 2xx.
 */
public class ResponseError extends Exception {

    private final HttpResponse response;

    public ResponseError(HttpResponse response) {
        super("HTTP " + response.statusCode);
        this.response = response;
    }

    public HttpResponse getResponse() {
        return response;
    }
}
