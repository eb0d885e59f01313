package fi.selbenix.maggio.library.preview.util;

import androidx.annotation.Nullable;

/**
 * The author session of a preview deployment: which preview server and which app the author
 * looks at. The app config is rewritten to name them (AppConfigUpdate).
 */
public final class AuthorUtils {
    public static @Nullable String previewId;
    public static @Nullable String richieAppId;

    private AuthorUtils() {
    }
}
