// Stand-in for Google Play Services' Tasks (play-services-tasks is not served): only await, which
// the app calls. Every task of this stand-in is already complete, so await never blocks.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        if (!task.isComplete()) {
            throw new IllegalStateException("The stand-in has no pending tasks");
        }
        if (task.isSuccessful()) {
            return task.getResult();
        }
        throw new ExecutionException(task.getException());
    }
}
