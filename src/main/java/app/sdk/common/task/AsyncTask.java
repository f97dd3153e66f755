/*
 * Wraps a CompletableFuture so callers can start work on an executor, chain a step after it, wait
 * for it, or wait for several at once. submit catches any exception from the callable, prints it
 * and completes with null, so await and all never meet a failed future from it and a chained step
 * still runs with a null result. then hands its callback this task rather than the value, so the
 * callback reads the value through getResult.
 */
package app.sdk.common.task;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A result that is worked out in the background. A callable that throws still completes
 * its task, with a null result, so that tasks waiting on it go on.
 */
public class AsyncTask<T> {

    private final CompletableFuture<T> future;

    private AsyncTask(CompletableFuture<T> future) {
        this.future = future;
    }

    public static <T> AsyncTask<T> submit(final Callable<T> callable, Executor executor) {
        return new AsyncTask<>(CompletableFuture.supplyAsync(new Supplier<T>() {
            @Override
            public T get() {
                try {
                    return callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }, executor));
    }

    /**
     * @return a task that completes when all of the given tasks have completed
     */
    public static <T> AsyncTask<Void> all(List<AsyncTask<T>> tasks) {
        // Each task's future goes into an array in list order; an empty list gives a task that is
        // already complete.
        CompletableFuture<?>[] futures = new CompletableFuture<?>[tasks.size()];
        for (int i = 0; i < futures.length; i++) {
            futures[i] = tasks.get(i).future;
        }
        return new AsyncTask<>(CompletableFuture.allOf(futures));
    }

    /**
     * @return a task whose result is what the callback gives once this task has completed
     */
    public <R> AsyncTask<R> then(final TaskCallback<T, R> callback) {
        return new AsyncTask<>(future.thenApply(new Function<T, R>() {
            @Override
            public R apply(T result) {
                // The result argument is not passed on; the callback reads it through getResult,
                // which no longer returns null here because this future has completed.
                return callback.onComplete(AsyncTask.this);
            }
        }));
    }

    /**
     * Waits until this task has completed.
     */
    public void await() throws InterruptedException {
        try {
            // get blocks the calling thread; an ExecutionException is printed and swallowed, so
            // await returns normally once the future is done either way.
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the result, or null while the task runs
     */
    public T getResult() {
        // getNow(null) does not block; a task whose callable threw also gives null, so null alone
        // can't tell a running task from a failed one.
        return future.getNow(null);
    }
}
