package fi.selbenix.maggio.library.model

import android.content.Context

/**
 * The app information of analytics and debug views ([AppInfoProvider]), with the app set
 * identifier in place of the advertising identifier.
 */
class AppDebugInfoProvider(
    contextProvider: () -> Context,
    userAgent: String,
    appSetId: String?,
) : AppInfoProvider(contextProvider, userAgent, appSetId, false) {
    @set:JvmName("setIsSignedIn")
    var isSignedIn: Boolean
        get() = signedIn
        set(value) {
            signedIn = value
        }
}
