// Stand-in for Google Play services' task producer: the services are not rebuilt here.
package com.google.android.gms.tasks;

/**
 * Makes a {@link Task} and completes it.
 */
public class TaskCompletionSource<TResult> {

    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    /**
     * Completes the task with a result; does nothing when it is already complete.
     */
    public void setResult(TResult result) {
        // Play services throws instead when the task is already complete.
        task.complete(result, null);
    }

    /**
     * Completes the task with a failure; does nothing when it is already complete.
     */
    public void setException(Exception e) {
        task.complete(null, e);
    }
}
