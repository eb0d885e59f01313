/*
 * Applies a parsed authorization response to local state and reports a Result for the login
 * attempt. Product access information and analytics attributes are applied on every call. The
 * token, display name and alert configuration are stored only when didAuthenticate is non-null,
 * and in that case the result depends on the response flags.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.SharedPreferences
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.model.PublisherData
import fi.selbenix.editions.internal.model.PublisherDataStore
import org.json.JSONObject

class DistAuthorizationResponseProcessor(
    private val sharedPreferences: SharedPreferences,
    private val publisherDataStore: PublisherDataStore?,
    private val issuesJsonAlertConfigurationStore: IssuesJsonAlertConfigurationStore?,
    private val analyticsAttributesHandler: ((JSONObject) -> Unit)?,
) {

    enum class Result {
        OK, BAD_CREDENTIALS, NO_AUTH_FOR_CREDENTIALS, DID_NOT_AUTHENTICATE,
    }

    private val productAccessInformationProvider = ProductAccessInformationProvider

    /**
     * Processes a [DistAuthorizationResponse] and maps it to a [Result].
     */
    fun processResponse(response: DistAuthorizationResponse, didAuthenticate: Boolean? = false): Result {
        // update product access information
        response.productAccessInformation?.let { productAccessInformationProvider.setProductAccessInformation(it) }

        // handle analytics attributes
        response.analyticsAttributes?.let { analyticsAttributesHandler?.invoke(it) }

        // Passing null skips the token, display name and alert updates and falls through to OK
        // below. The default value, false, does not.
        didAuthenticate?.let {

            // handle token
            response.token?.let { token ->
                if (token.isNotBlank()) {
                    // apply writes to disk asynchronously, but the new value is visible at once to
                    // readers of these preferences.
                    sharedPreferences.edit().putString("maggio-token", token).apply()
                }
            }

            // set user display name
            response.userDisplayName?.let { userDisplayName ->
                if (userDisplayName.isNotBlank()) {
                    val publisherData = PublisherData(userDisplayName)
                    publisherDataStore?.publisherData = publisherData
                }
            }

            // update alert configuration
            response.alertDescription?.let { issuesJsonAlertConfigurationStore?.alertConfiguration = it }

            // map to relevant result
            return when {
                // Example: didAuthenticate true, authenticated true and loginCredentialsAuthorized
                // false give NO_AUTH_FOR_CREDENTIALS. When didAuthenticate is false the flags are
                // ignored and the result is DID_NOT_AUTHENTICATE.
                didAuthenticate && response.authenticated.not() -> Result.BAD_CREDENTIALS
                didAuthenticate && response.authenticated && response.loginCredentialsAuthorized.not() -> Result.NO_AUTH_FOR_CREDENTIALS
                didAuthenticate.not() -> Result.DID_NOT_AUTHENTICATE
                else -> Result.OK
            }
        }

        return Result.OK
    }
}
