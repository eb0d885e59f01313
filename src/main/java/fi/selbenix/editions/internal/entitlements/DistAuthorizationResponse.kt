/*
 * Carries the fields parsed from an authorization response to the processor. Authorization is null
 * when entitlements, blob or expiry was missing, and the other nullable fields are null when their
 * parts are absent.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.model.AlertConfiguration
import fi.selbenix.editions.internal.model.ProductAccessInformation
import org.json.JSONObject

data class DistAuthorizationResponse(
    val authorization: DistAuthorization?,
    val token: String?,
    val maggioBearerToken: String?,
    val loginCredentialsAuthorized: Boolean,
    val authenticated: Boolean,
    val productAccessInformation: ProductAccessInformation?,
    val userDisplayName: String?,
    val analyticsAttributes: JSONObject?,
    val alertDescription: AlertConfiguration?,
)
