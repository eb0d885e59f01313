package fi.selbenix.editions.internal.entitlements;

import androidx.annotation.NonNull;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

/**
 * Answers which issues and products the user may read, and tells listeners when that changes.
 * (Java, so that Kotlin implements {@link #getIdentifier()} as a function and reads it as the
 * property {@code identifier}.)
 */
public interface IssueAccessInformationProvider {

    interface Listener {
        void issueAccessInformationProviderDidUpdateAccessInformation(@NonNull IssueAccessInformationProvider provider);

        void issueAccessInformationUpdateDidFailWithError(@NonNull IssueAccessInformationProvider provider, @NonNull Exception exception);
    }

    @NonNull
    EntitlementsSource getIdentifier();

    @NonNull
    IssueAccess accessToIssue(@NonNull CatalogEntry catalogEntry);

    @NonNull
    IssueAccess accessToEverything();

    @NonNull
    IssueAccess accessToProduct(@NonNull String productTag);

    void addAccessInformationUpdatesListener(@NonNull Listener listener);

    void removeAccessInformationUpdatesListener(@NonNull Listener listener);
}
