/*
 * Runs one server request on a shared cached thread pool and turns its outcome into one of two
 * handler calls. execute submits a job that calls loadCachedOrRemote, passes the result to
 * handleResponse and returns it as the result of the AsyncTask that getAsyncTask exposes, so other
 * code can wait on the run. Subclasses override loadCachedOrRemote to make the request, and
 * onResponse or onFailure to call back.
 */
package app.group.info;

import cn.jpush.im.api.BasicCallback;

import app.sdk.common.task.AsyncTask;
import app.sdk.net.http.result.HttpResponse;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A request to the server: {@link #execute()} gets its response in the background and
 * hands it to {@link #onResponse} or {@link #onFailure}.
 */
public abstract class BaseTask {

    /** Runs the tasks; a task's handler may wait for other tasks on it. */
    static final ExecutorService executor = Executors.newCachedThreadPool();

    protected final BasicCallback callback;
    private final boolean cacheable;
    private HttpResponse response;
    private AsyncTask<HttpResponse> asyncTask;

    protected BaseTask(BasicCallback callback, boolean cacheable) {
        this.callback = callback;
        this.cacheable = cacheable;
    }

    public void execute() {
        asyncTask = AsyncTask.submit(new Callable<HttpResponse>() {
            @Override
            public HttpResponse call() throws Exception {
                // The response field is written on the pool thread; a later execute of a cacheable
                // task reads it back in loadCachedOrRemote instead of asking again.
                response = loadCachedOrRemote();
                // Handlers run before call returns, so the AsyncTask completes only after the
                // callback has been given its answer.
                handleResponse(response);
                return response;
            }
        }, executor);
    }

    /**
     * @return the run that {@link #execute()} started, its result the response
     */
    AsyncTask<HttpResponse> getAsyncTask() {
        // Null until execute has been called.
        return asyncTask;
    }

    /**
     * @return the response this task already got when it is cacheable, else null
     */
    protected HttpResponse loadCachedOrRemote() throws InterruptedException {
        return cacheable ? response : null;
    }

    protected void handleResponse(HttpResponse r) {
        // A null response stands for a failed connection and maps to code -1; any status from 200
        // to 299 succeeds, and for example a 404 goes to onFailure(404, body).
        if (r == null) {
            onFailure(-1, "network error");
        } else if (r.statusCode >= 200 && r.statusCode < 300) {
            onResponse(r.body);
        } else {
            onFailure(r.statusCode, r.body);
        }
    }

    protected void onResponse(String content) {
    }

    protected void onFailure(int errorCode, String errorMessage) {
    }
}
