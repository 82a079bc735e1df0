// Stand-in for Google Play services' task: the services are not rebuilt here.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * An operation that completes once with a result or a failure, see
 * {@link TaskCompletionSource}.
 */
public class Task<TResult> {

    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /**
     * @throws IllegalStateException when the task is not complete or has failed
     */
    public synchronized TResult getResult() {
        if (!isSuccessful()) {
            // A failed task also gives IllegalStateException here, whereas Play services throws
            // RuntimeExecutionException with the failure as its cause.
            throw new IllegalStateException("No result", exception);
        }
        return result;
    }

    /**
     * @return the failure, or null
     */
    public synchronized Exception getException() {
        return exception;
    }

    /**
     * Runs the listener on the executor once the task is complete, at once when it already is.
     */
    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        Runnable call = () -> executor.execute(() -> listener.onComplete(this));
        synchronized (this) {
            if (!complete) {
                pending.add(call);
                return this;
            }
        }
        call.run();
        return this;
    }

    void complete(TResult result, Exception exception) {
        synchronized (this) {
            if (complete) {
                return;
            }
            complete = true;
            this.result = result;
            this.exception = exception;
        }
        for (Runnable call : pending) {
            call.run();
        }
    }
}
