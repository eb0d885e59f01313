/*
 * Throwable whose message appends the cause's class and message, or (no exception), and whose
 * stack trace is copied from the cause; the cause itself is not set, so getCause returns null.
 */
package fi.selbenix.maggio.library;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LoggingThrowable extends Throwable {

    public LoggingThrowable(@NonNull String message, @Nullable Throwable throwable) {
        super(message + (throwable != null ? " (" + throwable.getClass().toString() + ": " +
                        throwable.getMessage() + ")" : " (no exception)"));
        if (throwable != null) {
            setStackTrace(throwable.getStackTrace());
        } else {
            // Without a cause, the trace comes from a Throwable made here, so it points at this
            // constructor.
            setStackTrace(new Throwable().getStackTrace());
        }
    }
}
