/*
 * Maps a completed task to the next task's result in a then chain.
 */
package app.sdk.common.task;

/**
 * Runs when a task has completed; its return value is the result of the task that
 * {@link AsyncTask#then} gives.
 */
public interface TaskCallback<T, R> {

    R onComplete(AsyncTask<T> task);
}
