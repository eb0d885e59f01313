package fi.selbenix.maggio.library.login.authentication

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.timesunion.newsapp.R
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.rxjava.disposables.Disposable

/**
 * Completes a sign-in at the app config's external authentication URL: the sign-in page sends the
 * user back to the app with a URI of the app's login scheme (`m_login_url_scheme`) carrying the
 * user's `token` (and `user`). The token becomes the user's token, the entitlements are refreshed
 * with it, and then [onLoginComplete] is called (on the main thread) with true.
 */
class ExternalUrlLoginHandler(
    private val userProfile: UserProfile,
    private val onLoginComplete: (Boolean) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var pendingUri: Uri? = null
    private var completedUri: Uri? = null
    private var refreshStarted = false
    private var updateSubscription: Disposable? = null

    /**
     * Returns true when [intent] is a sign-in return that is still being completed (the caller waits
     * for [onLoginComplete]); false for any other intent and for one already completed. Before the
     * app's dependencies are ready, the token is stored and the refresh waits for the next call.
     */
    fun checkLoginIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        if (uri.scheme != Provider.static.localeContext.getString(R.string.m_login_url_scheme)) {
            return false
        }
        if (uri == completedUri) {
            return false
        }
        val token = uri.getQueryParameter(PARAMETER_TOKEN)?.takeIf { it.isNotEmpty() } ?: return false
        if (uri != pendingUri) {
            pendingUri = uri
            refreshStarted = false
            userProfile.distfreeToken = token
            uri.getQueryParameter(PARAMETER_USER)?.let { userProfile.userName = it }
        }
        val async = Provider.async ?: return true
        if (!refreshStarted) {
            refreshStarted = true
            val entitlementsProvider = async.entitlementsProvider
            if (entitlementsProvider == null) {
                complete(uri)
            } else {
                updateSubscription?.dispose()
                updateSubscription = entitlementsProvider.entitlementsUpdate.take(1).subscribe({ complete(uri) }, {
                    Log.warn("Entitlements refresh after external sign-in failed: $it")
                    complete(uri)
                })
                if (!entitlementsProvider.refreshEntitlementsIgnoringExpiry()) {
                    complete(uri)
                }
            }
        }
        return true
    }

    private fun complete(uri: Uri) {
        handler.post {
            if (completedUri == uri) return@post
            completedUri = uri
            pendingUri = null
            updateSubscription?.dispose()
            updateSubscription = null
            onLoginComplete(true)
        }
    }

    private companion object {
        const val PARAMETER_TOKEN = "token"
        const val PARAMETER_USER = "user"
    }
}
