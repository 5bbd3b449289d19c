// Stand-in for com.google.android.gms.tasks.TaskCompletionSource (Google Play services tasks):
// the producer side of a Task.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> mTask = new Task<>();

    public Task<TResult> getTask() {
        return mTask;
    }

    /** Throws IllegalStateException when the task has already completed. */
    public void setResult(TResult result) {
        if (!mTask.complete(result, null)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void setException(Exception e) {
        if (!mTask.complete(null, e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    /** Completes the task unless it has already completed; says whether it did. */
    public boolean trySetResult(TResult result) {
        return mTask.complete(result, null);
    }
}
