// Stand-in for Google Play Services' CronetProviderInstaller (play-services-cronet is not served).
// There are no Play Services here, so installing the provider fails at once and the app falls back
// to the Java Cronet engine (org.chromium.net.impl.JavaCronetProvider, also a stand-in).
package com.google.android.gms.net;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public final class CronetProviderInstaller {
    private CronetProviderInstaller() {
    }

    public static Task<Void> installProvider(Context context) {
        final Exception failure = new Exception("Google Play Services is not available");
        return new Task<Void>() {
            @Override
            public boolean isComplete() {
                return true;
            }

            @Override
            public boolean isSuccessful() {
                return false;
            }

            @Override
            public Void getResult() {
                throw new IllegalStateException(failure);
            }

            @Override
            public Exception getException() {
                return failure;
            }
        };
    }
}
