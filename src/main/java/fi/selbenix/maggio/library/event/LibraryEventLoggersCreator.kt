package fi.selbenix.maggio.library.event

import android.app.Activity
import android.app.Application
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.parsely.ParselyEventLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * The analytics context the app's loggers share: the install and app set identifiers, and what
 * loggers set later through [updateAnalyticsContext].
 */
class LibraryAnalyticsContext(initialValues: Map<String, String>) :
    AnalyticsContextProvider, AnalyticsContextUpdater {
    private val values = ConcurrentHashMap(initialValues)

    override val analyticsContext: Map<String, String>
        get() = HashMap(values)

    override fun updateAnalyticsContext(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }
}

/**
 * Makes the loggers of the analytics events each activity opens: the external services'
 * (Parse.ly) that want an activity's context. None without an analytics configuration.
 */
class ActivityLoggersCreator(
    private val application: Application,
    private val configuration: HttpAnalyticsConfiguration?,
    private val privacyPolicyConsentProvider: HttpEventLogger.PrivacyPolicyConsentProvider,
) {
    fun createExternalLoggers(
        activity: Activity,
        analyticsContextUpdater: AnalyticsContextUpdater,
    ): List<LibraryEventLogger> {
        val configuration = configuration ?: return emptyList()
        return listOfNotNull(ParselyEventLogger.create(activity, configuration))
            .onEach { it.onCreate(activity) }
    }
}

/**
 * Builds the app's event loggers from the app config's analytics configuration: the HTTP event
 * logger when there is one (events posted to its url), with the analytics context they share.
 */
object LibraryEventLoggersCreator {
    const val CONTEXT_APP_INSTALL_ID = "app_install_id"
    const val CONTEXT_APP_SET_ID = "app_set_id"

    fun createLoggers(
        application: Application,
        appSetInfo: AppSetInfo,
        configuration: HttpAnalyticsConfiguration?,
        queue: IUrlDownloadQueue,
        userAgent: String,
        privacyPolicyConsentProvider: HttpEventLogger.PrivacyPolicyConsentProvider,
        appInstallIdentifier: AppInstallIdentifier,
        sharedStateStorage: SharedStateStorage,
    ): Triple<List<LibraryEventLogger>, AnalyticsContextProvider, AnalyticsContextUpdater> {
        val context = LibraryAnalyticsContext(
            listOfNotNull(
                CONTEXT_APP_INSTALL_ID to appInstallIdentifier.identifier,
                appSetInfo.identifier?.let { CONTEXT_APP_SET_ID to it },
            ).toMap()
        )
        val loggers = listOfNotNull(
            configuration?.let {
                HttpEventLogger(
                    it,
                    appSetInfo,
                    queue,
                    userAgent,
                    privacyPolicyConsentProvider,
                    appInstallIdentifier,
                    null,
                    sharedStateStorage,
                )
            }
        )
        loggers.forEach { it.onCreate(application) }
        return Triple(loggers, context, context)
    }

    fun createActivityLoggersCreator(
        application: Application,
        configuration: HttpAnalyticsConfiguration?,
        privacyPolicyConsentProvider: HttpEventLogger.PrivacyPolicyConsentProvider,
    ): ActivityLoggersCreator = ActivityLoggersCreator(application, configuration, privacyPolicyConsentProvider)
}
