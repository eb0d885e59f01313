package fi.selbenix.common.richiefetch.download;

import androidx.annotation.Nullable;

import fi.selbenix.richiefetch.manifest.Manifest;

/**
 * Gives the manifest whose files a {@link Download} fetches.
 */
public interface ManifestProvider {
    interface Completion {
        void onComplete(@Nullable Manifest manifest, boolean success);
    }

    void cancel();

    void start(Completion completion);
}
