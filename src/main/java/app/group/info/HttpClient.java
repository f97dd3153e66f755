/*
 * Sends one blocking GET through a single shared OkHttp client and returns the status and body as
 * an HttpResponse, turning transport failures and non-2xx statuses into checked exceptions.
 */
package app.group.info;

import app.sdk.net.http.result.HttpResponse;
import app.sdk.net.http.result.NetworkError;
import app.sdk.net.http.result.ResponseError;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the tasks' requests.
 */
final class HttpClient {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * GETs the url, signed with key.
     *
     * @throws ResponseError with the response, when its status is not 2xx
     * @throws NetworkError  when the server can't be reached
     */
    static HttpResponse send(String url, String key) throws ResponseError, NetworkError {
        Request request = new Request.Builder().url(url).header("Authorization", key).build();
        HttpResponse response = new HttpResponse();
        // try-with-resources closes the response so its connection is released; the body is read
        // fully into a string before that.
        try (Response r = client.newCall(request).execute()) {
            response.statusCode = r.code();
            response.body = r.body().string();
        } catch (IOException e) {
            throw new NetworkError(e);
        }
        // The status check runs after the body is read, so a ResponseError carries the server's
        // body, for example a 404 with its error text.
        if (response.statusCode < 200 || response.statusCode >= 300) throw new ResponseError(response);
        return response;
    }
}
