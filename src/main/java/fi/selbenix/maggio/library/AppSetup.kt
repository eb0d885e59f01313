/*
 * Builds the app-wide services once, in the constructor, and keeps the user profile and
 * notifications manager for callers. The profile is created first because almost every later step
 * reads it, mostly through lambdas that look it up on each call rather than copying values. Order
 * matters: the one-time issues cleanup runs before the issue catalog is built, the catalog is
 * built before library sync, which queries it, and sync is configured before the app config
 * updater, whose callback starts an issue sync. Crash reporting, native libraries, log level and
 * locale are set up last.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.preference.PreferenceManager
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.timesunion.newsapp.R
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle
import java.util.Locale

class AppSetup(private val application: Application) {
    val userProfile: UserProfile
    val notificationsManager: NotificationsManager

    init {
        // Every later step reads userProfile, so if it cannot be created, setup stops here with
        // IllegalStateException.
        userProfile = UserProfile.newInstance(application) ?: throw IllegalStateException("could not create user profile")

        KovenantInitializer.configureKovenant()

        val preferences = PreferenceManager.getDefaultSharedPreferences(application)
        DebugMode.setDebugModeIfNeeded(application, preferences)

        // Begin: Version Related Checks
        val versionChecks = DataStorage.issuesJsonFile(application,
            userProfile.storageLocation)?.let { issuesJsonFile ->
            VersionChecks.create(application,
                userProfile.issuesEtagStore,
                issuesJsonFile)
        }
        // If issuesJsonFile returns null, versionChecks is null and the cleanup is skipped without
        // its flag being set, so it is tried again on a later launch.
        versionChecks?.performClearEtagAndIssuesJsonFor201911039()
        // End: Version Related Checks

        PushNotificationConfigProviderHolder.pushNotificationConfigProvider = PushNotificationConfigProvider(userProfile)
        NotificationsManagerHolder.configure(application, application)
        // Reads the manager that configure just built, so configure must run first.
        notificationsManager = NotificationsManagerHolder.notificationsManager

        // A lambda, so each call reads the profile's current storage location.
        val storageLocationProvider = { userProfile.storageLocation }
        // Returns the catalog that the sync callback below queries; the last lambda lets the
        // loader reset the stored etag to null.
        val issueCatalog = IssueCatalogHolder.configure(AllIssuesLoader(
            application,
            UiThreadExecutor,
            ExecutorPool.fsExecutor,
            storageLocationProvider,
            { userProfile.issuesEtagStore.setEtag(null) }))
        val syncBroadcaster = SyncBroadcaster(LocalBroadcastManager.getInstance(application))
        // These lambdas run on each call, so the enabled flag is false while appConfig is null.
        LibrarySyncHolder.configure(
            application,
            issueCatalog,
            syncBroadcaster,
            { userProfile.appConfig?.isMaggioEnabled ?: false },
            { userProfile.hasAppConfig() },
            userProfile.issuesEtagStore,
            storageLocationProvider,
            { errorString: String, throwable: Throwable? ->
                Librarian.reportException(errorString, throwable)
            },
            { etag, changed ->
                if (changed) {
                    // A missing file gives 0, and the size is read once and shared by every event
                    // below.
                    val issuesJsonByteSize = DataStorage.issuesJsonFile(application,
                        userProfile.storageLocation)?.length() ?: 0L
                    // One event per product tag; if a tag has no latest issue, IssueGuid is the
                    // string "null", because toString on a null value returns "null".
                    issueCatalog.allProductTags().forEach { productTag ->
                        val latestIssue = issueCatalog.latestIssueForProductTag(productTag)
                        LibraryAnalytics.write(Event.create("Did update latest available issue")
                            .withAttribute("IssueGuid", latestIssue?.uuid.toString())
                            .withAttribute("ProductTag", productTag)
                            .withAttribute("IssuesJsonEtag", etag)
                            .withAttribute("IssuesJsonByteSize", issuesJsonByteSize))
                    }
                }
            },
            ExecutorPool.fsExecutor
        )

        AppConfigUpdaterHolder.configure(application, application.packageName, userProfile,
            {
                // librarySync() is looked up when the callback runs, so
                // LibrarySyncHolder.configure above must already have run.
                LibrarySyncHolder.librarySync().syncIssues()
            }, syncBroadcaster, AppConfigUpdate
        )
        setUpCrashReporting()
        IssueRenderingLifecycle.loadNativeLibraries()
        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)
        LibraryDeployment.setAssertDebugMode()

        // A null locale from getPreferredLocale is passed through and means no override.
        LocaleContextHolder.configure(application, getPreferredLocale())
    }

    /**
     * Returns a locale only if the configured string is non-empty and appears in the accepted
     * array. For example, "fi" listed among accepted locales gives Locale("fi"), which also
     * becomes the JVM default. Otherwise it logs why and returns null.
     */
    private fun getPreferredLocale(): Locale? {
        val locale = application.getString(R.string.m_config_preferred_locale)
        if (TextUtils.isEmpty(locale)) {
            Log.debug("No preferred locale found, skipping override.")
            return null
        }

        val acceptedLocales = application.resources.getStringArray(R.array.m_config_accepted_locales)
        if (!acceptedLocales.contains(locale)) {
            Log.warn("Locale '" + locale + "' not found in accepted locales, skipping override.")
            return null
        }

        Log.debug("Setting locale: $locale")
        val appLocale = Locale(locale)
        Locale.setDefault(appLocale)
        return appLocale
    }

    private fun setUpCrashReporting() {
        Librarian.setUpCrashReportSystem(application)
        // Assertion failures are reported as exceptions instead of stopping the app.
        Assertions.setAssertionCallback { error: AssertionError -> Librarian.reportException("Assertion failure", error) }
    }
}
