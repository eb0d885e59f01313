package fi.selbenix.maggio.library;

import androidx.annotation.NonNull;

/**
 * Implementation providing information about library deployment.
 */
public class LibraryDeploymentImpl extends LibraryDeployment {

    @NonNull
    @Override
    public String getAuthority() {
        // Every call returns the same fixed authority.
        return "com.timesunion.newsapp";
    }
}
