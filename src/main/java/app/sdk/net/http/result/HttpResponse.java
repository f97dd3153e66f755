/*
 * Mutable holder for a status code and a body string, filled field by field.
 */
package app.sdk.net.http.result;

/**
 * A server's answer: its status code and its body.
 */
public class HttpResponse {

    public int statusCode;
    public String body;
}
