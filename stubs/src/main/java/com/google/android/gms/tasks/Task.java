// Stand-in for Google Play Services' Task (play-services-tasks is not served): only what the app
// calls. Tasks of this stand-in are complete when they are made.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();
}
