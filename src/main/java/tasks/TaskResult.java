/*
 * Holds an immutable outcome of an await. Only classes in this package build it, through the
 * package-private constructor.
 */
package tasks;

/**
 * The outcome of waiting for a Play services task, see {@link Tasks#await}.
 */
public class TaskResult<T> {

    /**
     * When success is false, value is null and error holds the reason.
     */
    private final boolean success;
    private final T value;
    private final Throwable error;

    TaskResult(boolean success, T value, Throwable error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    /**
     * @return true when the task completed with a result in time
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @return the task's result, null when it did not succeed
     */
    public T getValue() {
        return value;
    }

    /**
     * @return why the task did not succeed: its failure, a TimeoutException or an
     *         InterruptedException; null on success
     */
    public Throwable getError() {
        return error;
    }
}
