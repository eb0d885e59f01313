/*
 * Signs the user out by clearing signed-in flags, authorization, entitlements, bookmarks, the
 * OAuth2 session and editions data, and optionally the library's user state. Services are looked
 * up when logOut runs. Any service that comes back null, whether because the async provider is
 * null or the getter returns null, is skipped rather than causing a failure.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.maggio.library.AsyncProvider;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.editions.EditionsStandalone;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager;
import fi.selbenix.maggio.library.model.AppDebugInfoProvider;

public final class LogOutInteractor {
    /**
     * Taken from the static provider when the interactor is created, unlike the other services,
     * which are fetched on each call.
     */
    private final UserProfile userProfile = Provider.INSTANCE.getStatic().getUserProfile();
    private final EditionsStandalone getEditionsStandalone() {
        return Provider.INSTANCE.getEditionsStandalone().get();
    }

    /**
     * Each async getter returns null while Provider.INSTANCE.getAsync() is null, which lets logOut
     * skip that step.
     */
    private final EntitlementsProvider getEntitlementsProvider() {
        AsyncProvider provider = Provider.INSTANCE.getAsync();
        return provider != null ? provider.getEntitlementsProvider() : null;
    }
    private final OAuth2LoginManager getOauth2LoginManager() {
        AsyncProvider provider = Provider.INSTANCE.getAsync();
        return provider != null ? provider.getOauth2LoginManager() : null;
    }

    private final BookmarksProvider getBookmarksProvider() {
        AsyncProvider provider = Provider.INSTANCE.getAsync();
        return provider != null ? provider.getBookmarksProvider() : null;
    }
    private final AppDebugInfoProvider getAppDebugInfoProvider() {
        AsyncProvider provider = Provider.INSTANCE.getAsync();
        return provider != null ? provider.getAppDebugInfoProvider() : null;
    }

    /**
     * Steps run in this order: signed-in flags, authorization, entitlements, the optional library
     * reset, bookmarks, OAuth2 logout and editions cleanup. With resetLibrary false, only the
     * library's user state is kept; everything else is still cleared.
     */
    public final void logOut(boolean resetLibrary) {
        LibraryAnalytics.INSTANCE.setSignedIn(false);

        AppDebugInfoProvider debugInfoProvider = getAppDebugInfoProvider();
        if (debugInfoProvider != null) {
            debugInfoProvider.setSignedIn(false);
        }

        userProfile.clearAuthorization();

        // Delete all entitlements
        EntitlementsProvider entitlements = getEntitlementsProvider();
        if (entitlements != null) {
            entitlements.clearEntitlements();
        }

        if (resetLibrary) {
            // Reset user state of library
            BookLibraryController bookController = BooksGateway.bookLibraryController();
            // When bookLibraryController returns null, the reset is skipped and the remaining
            // steps still run.
            if (bookController != null) {
                bookController.resetUserState();
            }
        }

        BookmarksProvider bookmarks = getBookmarksProvider();
        if (bookmarks != null) {
            bookmarks.clear();
        }

        OAuth2LoginManager oauth2LoginManager = getOauth2LoginManager();
        if (oauth2LoginManager != null) {
            oauth2LoginManager.logOut();
        }

        EditionsStandalone editions = getEditionsStandalone();
        if (editions != null) {
            editions.cleanupOnLogout();
        }
    }
}
