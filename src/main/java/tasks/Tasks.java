/*
 * Turns an asynchronous Play services Task into a blocking call. A latch is opened by the
 * completion listener, waited on with a timeout, and every outcome is folded into a TaskResult
 * instead of an exception.
 */
package tasks;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for Play services tasks without throwing.
 */
public final class Tasks {

    private Tasks() {
    }

    /**
     * Blocks the calling thread until the task completes or the timeout passes, so it is meant
     * for worker threads.
     *
     * @return a success with the task's result, or a failure with the task's exception, a
     *         TimeoutException or, keeping the thread's interrupt flag, an InterruptedException
     */
    public static <T> TaskResult<T> await(Task<T> task, long timeout, TimeUnit unit) {
        CountDownLatch done = new CountDownLatch(1);
        // Runnable::run as the executor runs the listener on whichever thread completes the task,
        // so the latch can open while the caller waits. A task that is already complete counts
        // down straight away.
        task.addOnCompleteListener(Runnable::run, t -> done.countDown());
        try {
            if (!done.await(timeout, unit)) {
                return new TaskResult<>(false, null, new TimeoutException("Timed out waiting for the task"));
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that code further up the worker thread still sees
            // the interruption.
            Thread.currentThread().interrupt();
            return new TaskResult<>(false, null, e);
        }
        if (task.isSuccessful()) {
            return new TaskResult<>(true, task.getResult(), null);
        }
        return new TaskResult<>(false, null, task.getException());
    }
}
