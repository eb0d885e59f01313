package fi.selbenix.maggio.library.login.oauth2

import fi.selbenix.common.shared.TokenProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hands the signed-in user's OAuth2 token to the SDKs that download protected content: the ID
 * token when [editionsDownloadToken] says "id_token", otherwise the access token. A token the
 * server refused (no access) is renewed first; null when the user is signed out.
 */
class OAuth2TokenProvider(
    private val editionsDownloadToken: String?,
    private val loginManager: OAuth2LoginManager,
    private val scope: CoroutineScope,
) : TokenProvider {

    override fun token(
        requestReason: TokenProvider.RequestReason,
        tokenRequestTrigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit,
    ) {
        scope.launch {
            if (requestReason is TokenProvider.RequestReason.NoAccess) {
                loginManager.refreshAccessToken()
            }
            val token = if (editionsDownloadToken == ID_TOKEN) {
                loginManager.idToken()
            } else {
                loginManager.accessToken()
            }
            completion(token)
        }
    }

    private companion object {
        const val ID_TOKEN = "id_token"
    }
}
