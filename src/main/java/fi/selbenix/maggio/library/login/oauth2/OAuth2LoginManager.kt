package fi.selbenix.maggio.library.login.oauth2

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.timesunion.newsapp.R
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.util.TemporaryObjectHolder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

/**
 * Signs the user in at the OAuth2 provider of the app config ([OAuth2Config.tokenUrl]) with the
 * user's name and password (password grant), keeps the tokens in preferences and renews the access
 * token with the refresh token when it has expired. [credentialsDidChangeFlow] emits after each
 * sign-in, renewal and sign-out. The access token is also the user's token of the entitlements
 * service (the user profile's token), so the next entitlements refresh is made with it.
 *
 * It also stands for the user's privacy consent towards the provider: the consent it was given,
 * none when it was given none.
 */
class OAuth2LoginManager(
    private val application: Application,
    private val config: OAuth2Config,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val scope: CoroutineScope,
) : PrivacyPolicyConsentInterface {

    /** What the provider said when it refused a sign-in. */
    class SignInRefusedException(val error: String?, val description: String?) :
        Exception(description ?: error ?: "sign-in refused")

    private val preferences: SharedPreferences =
        application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val refreshMutex = Mutex()
    private val credentialsChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 16)

    /** Emits after every change of the stored credentials. */
    val credentialsDidChangeFlow: SharedFlow<Unit>
        get() = credentialsChanges.asSharedFlow()

    /** The stored access token, expired or not; null when signed out. */
    val currentAccessToken: String?
        get() = preferences.getString(KEY_ACCESS_TOKEN, null)

    val isSignedIn: Boolean
        get() = currentAccessToken != null

    fun getUserName(): String? = preferences.getString(KEY_USER_NAME, null)

    /** The access token, renewed first when it has expired; null when signed out or renewal failed. */
    suspend fun accessToken(): String? {
        if (isExpired()) {
            refreshAccessToken()
        }
        return currentAccessToken
    }

    /** The ID token, renewed first like [accessToken]. */
    suspend fun idToken(): String? {
        if (isExpired()) {
            refreshAccessToken()
        }
        return preferences.getString(KEY_ID_TOKEN, null)
    }

    /**
     * Renews the tokens with the refresh token. A refusal by the provider signs the user out; a
     * network failure keeps the tokens.
     */
    suspend fun refreshAccessToken() {
        refreshMutex.withLock {
            val refreshToken = preferences.getString(KEY_REFRESH_TOKEN, null) ?: return
            try {
                val tokens = requestTokens(mapOf("grant_type" to "refresh_token", "refresh_token" to refreshToken))
                store(tokens, getUserName())
            } catch (e: SignInRefusedException) {
                Log.warn("OAuth2 token renewal refused: ${e.message}")
                logOut()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.warn("OAuth2 token renewal failed: $e")
            }
        }
    }

    /**
     * Signs in with [userName] and [password] at the provider. Throws [SignInRefusedException] when
     * the provider refuses them, and the download's error when it can't be reached.
     */
    suspend fun signIn(userName: String, password: String) {
        TemporaryObjectHolder.save(LOGIN_IN_PROGRESS, true)
        try {
            val tokens = requestTokens(
                mapOf("grant_type" to "password", "username" to userName, "password" to password)
            )
            store(tokens, userName)
        } finally {
            TemporaryObjectHolder.consume(LOGIN_IN_PROGRESS)
        }
    }

    /**
     * Asks for the user's name and password in a dialog over [context] (an activity) and signs in
     * with them. A refusal, or a provider out of reach, is told in a toast.
     */
    fun login(context: Context) {
        val userField = EditText(context).apply {
            hint = context.getString(R.string.ui_login_prompt_email)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            id = R.id.m_oauth2_user_name
        }
        val passwordField = EditText(context).apply {
            hint = context.getString(R.string.ui_login_prompt_password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            id = R.id.m_oauth2_password
        }
        val fields = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(userField)
            addView(passwordField)
        }
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.ui_action_sign_in))
            .setView(fields)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(context.getString(R.string.ui_button_title_sign_in)) { _, _ ->
                val userName = userField.text.toString().trim()
                val password = passwordField.text.toString()
                scope.launch {
                    try {
                        signIn(userName, password)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.warn("OAuth2 sign-in failed: $e")
                        val message = context.getString(
                            if (e is SignInRefusedException) R.string.ui_login_error_credentials_refused
                            else R.string.ui_login_error_sign_in_failed
                        )
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .show()
    }

    /** Forgets the tokens and the user name. */
    fun logOut() {
        val wasSignedIn = preferences.contains(KEY_ACCESS_TOKEN) || preferences.contains(KEY_REFRESH_TOKEN)
        val userProfile = UserProfile.newInstance(application)
        if (currentAccessToken != null && userProfile.distfreeToken == currentAccessToken) {
            userProfile.distfreeToken = null
        }
        preferences.edit().clear().apply()
        if (wasSignedIn) {
            credentialsChanges.tryEmit(Unit)
        }
    }

    override val acceptedKeys: Set<String>
        get() = privacyPolicyConsent?.acceptedKeys.orEmpty()

    override fun addListener(listener: PrivacyPolicyConsentListener) {
        privacyPolicyConsent?.addListener(listener)
    }

    override fun removeListener(listener: PrivacyPolicyConsentListener) {
        privacyPolicyConsent?.removeListener(listener)
    }

    private fun isExpired(): Boolean {
        val expiresAt = preferences.getLong(KEY_EXPIRES_AT, 0L)
        return expiresAt != 0L && expiresAt <= System.currentTimeMillis()
    }

    private suspend fun requestTokens(parameters: Map<String, String>): JSONObject {
        val tokenUrl = config.tokenUrl ?: throw IllegalStateException("The app config names no OAuth2 token URL")
        val form = (parameters + listOfNotNull(config.clientId?.let { "client_id" to it }))
            .entries.joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            }
        val response = urlAsyncFactory.downloadToMemory(
            UrlDownloadRequest(
                URL(tokenUrl),
                headers = mapOf(
                    "Content-Type" to "application/x-www-form-urlencoded",
                    "Accept" to "application/json",
                ),
                method = URLDownload.RequestMethod.POST,
                body = form.toByteArray(Charsets.UTF_8),
            )
        )
        val text = String(response.bytes, Charsets.UTF_8)
        val json = text.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (response.statusCode == 400 || response.statusCode == 401) {
            throw SignInRefusedException(json?.optString("error")?.takeIf { it.isNotEmpty() },
                json?.optString("error_description")?.takeIf { it.isNotEmpty() })
        }
        if (response.statusCode / 100 != 2 || json == null || !json.has("access_token")) {
            throw IllegalStateException("OAuth2 token request answered ${response.statusCode}")
        }
        return json
    }

    private fun store(tokens: JSONObject, userName: String?) {
        val expiresIn = tokens.optLong("expires_in", 0L)
        preferences.edit()
            .putString(KEY_ACCESS_TOKEN, tokens.getString("access_token"))
            .putString(KEY_ID_TOKEN, tokens.optString("id_token").takeIf { it.isNotEmpty() })
            .putString(
                KEY_REFRESH_TOKEN,
                tokens.optString("refresh_token").takeIf { it.isNotEmpty() }
                    ?: preferences.getString(KEY_REFRESH_TOKEN, null)
            )
            .putLong(KEY_EXPIRES_AT, if (expiresIn > 0) System.currentTimeMillis() + expiresIn * 1000 else 0L)
            .putString(KEY_USER_NAME, userName)
            .apply()
        UserProfile.newInstance(application).let {
            it.distfreeToken = tokens.getString("access_token")
            it.userName = userName
        }
        credentialsChanges.tryEmit(Unit)
    }

    companion object {
        /** Held in [TemporaryObjectHolder] while a sign-in runs (the app config sync waits for it). */
        const val LOGIN_IN_PROGRESS = "Oauth2LoginInProgress"

        private const val PREFERENCES_NAME = "fi.selbenix.maggio.library.login.oauth2"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_ID_TOKEN = "id_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_USER_NAME = "user_name"
    }
}
