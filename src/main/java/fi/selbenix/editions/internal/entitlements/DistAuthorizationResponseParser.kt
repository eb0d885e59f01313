/*
 * Turns an authorization response body into a DistAuthorizationResponse. It uses org.json for most
 * fields, the entitlements parser for entitlements and Gson for the alert object. Any exception
 * while reading is logged and becomes a null result, so callers get either a whole response or
 * nothing.
 */
package fi.selbenix.editions.internal.entitlements

import com.google.gson.Gson
import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.model.AlertConfiguration
import fi.selbenix.editions.internal.model.ProductAccessInformation
import org.json.JSONObject

object DistAuthorizationResponseParser {

    /**
     * Converts a JSON response to a [DistAuthorizationResponse], returns `null` if the response couldn't be deserialized
     */
    fun parseResponse(response: String): DistAuthorizationResponse? {
        return try {
            val json = JSONObject(response)

            // A missing authorization object throws here, and the catch below turns that into
            // null.
            val authorizationJson = json.optJSONObject("authorization")!!
            val blob = authorizationJson.optString("blob", null)
            val expiresString = authorizationJson.optString("expires", null)
            val expires = DateFormatProvider.parseWithoutTimeZone(expiresString)
            val entitlementsJson = authorizationJson.optJSONObject("entitlements")
            val entitlements = DistEntitlementsParser.parseEntitlements(entitlementsJson)

            val userJson = authorizationJson.optJSONObject("user")
            // Null only when there is no user object. A user object without a name gives an empty
            // string.
            val displayName = userJson?.optString("display_name")
            val analyticsAttributes = userJson?.optJSONObject("analytics_attributes")

            // Without a fallback these return an empty string when the key is missing, so token is
            // never null here. The processor skips blank tokens.
            val token = json.optString("token")
            val maggioBearerToken = json.optString("maggio_bearer_token")
            val loginCredentialsAuthorized = json.optBoolean("login_credentials_authorized")
            val authenticated = json.optBoolean("authenticated")

            // Only the presence of the array is checked. ProductAccessInformation is then given
            // the whole response text.
            val productAccessInformation = if (json.optJSONArray("product_access") != null) ProductAccessInformation(response) else null

            val alertJson = json.optJSONObject("alert")
            val alertDescription = alertJson?.let { Gson().fromJson(alertJson.toString(), AlertConfiguration::class.java) }

            // Null when entitlements, blob or expiry is missing, while the rest of the response is
            // still returned.
            val distAuthorization = DistAuthorization.from(entitlements, blob, expires)

            DistAuthorizationResponse(
                distAuthorization,
                token,
                maggioBearerToken,
                loginCredentialsAuthorized,
                authenticated,
                productAccessInformation,
                displayName,
                analyticsAttributes,
                alertDescription,
            )
        } catch (exception: Exception) {
            Log.error(exception)
            return null
        }
    }
}
