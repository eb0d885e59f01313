/*
 * Reads the current access token from the login manager and emits that value, which may be null,
 * into the given shared flow.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import kotlinx.coroutines.flow.MutableSharedFlow

internal suspend fun emitAccessToken(
    tokenFlow: MutableSharedFlow<String?>?,
    loginManager: OAuth2LoginManager
) {
    val accessToken = loginManager.accessToken()
    // The token is read before the flow is checked, so a null flow throws NullPointerException
    // only after the login manager has already been asked.
    tokenFlow!!.emit(accessToken)
}
