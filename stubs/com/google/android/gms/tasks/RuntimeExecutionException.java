// Stand-in for com.google.android.gms.tasks.RuntimeExecutionException (Google Play services
// tasks): thrown by Task.getResult for a task that failed.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
