package fi.selbenix.maggio.library.ui;

import android.net.Uri;

/**
 * Implemented by the activity that hosts pages with sign-in buttons.
 */
public interface SignInCallbacks {
    /**
     * Sign in, then continue to the content at the given uri (e.g. an issue).
     */
    void onSignIn(Uri uri);

    /**
     * Shows the sign-in view.
     */
    void showLogin();
}
