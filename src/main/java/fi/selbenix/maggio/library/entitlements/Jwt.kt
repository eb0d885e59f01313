package fi.selbenix.maggio.library.entitlements

import android.util.Base64
import org.json.JSONObject

/**
 * Reads the payload of a JWT (header.payload.signature). The signature is not checked here: the
 * token comes from the entitlements service, which checks it on its side.
 */
class Jwt(val token: String) {

    /** The decoded payload JSON text, or null when the token is not a JWT. */
    val payloadJson: String? by lazy {
        val parts = token.split('.')
        if (parts.size < 2) return@lazy null
        try {
            String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private val payload: JSONObject? by lazy {
        payloadJson?.let { runCatching { JSONObject(it) }.getOrNull() }
    }

    /** The "entitlements" claim; empty when absent. */
    val entitlements: List<String>
        get() {
            val array = payload?.optJSONArray("entitlements") ?: return emptyList()
            return (0 until array.length()).mapNotNull { array.optString(it, null) }
        }

    /** The "exp" claim as milliseconds since the epoch, or null when absent. */
    val expiresAtMillis: Long?
        get() = payload?.takeIf { it.has("exp") }?.optLong("exp")?.times(1000)
}
