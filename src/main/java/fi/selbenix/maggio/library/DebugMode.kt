/*
 * Stores a signed debug token received through an intent URI, then turns it into app-wide debug
 * switches. didReceiveJwt saves the raw token without checking it. setDebugModeIfNeeded reads it
 * back and verifies its signature against the embedded elliptic-curve public key. It maps the
 * claims to DebugModeSettings and keeps them only when application_id equals the package name. A
 * new token takes effect only when setDebugModeIfNeeded runs after didReceiveJwt.
 */
package fi.selbenix.maggio.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64

import androidx.annotation.VisibleForTesting

import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Log

import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jws
import io.jsonwebtoken.Jwts

import java.security.KeyFactory
import java.security.Security
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Date

import org.spongycastle.jce.provider.BouncyCastleProvider

@SuppressLint("ApplySharedPref")
object DebugMode {
    init {
        // ecPubKeyFromString requests provider "SC", so this registration must happen first;
        // without it getInstance throws and decodeJwt returns null.
        Security.addProvider(BouncyCastleProvider());
    }



    /**
     * Report JWT received from e.g. intent.
     *
     * @return true if the received token was used and consumed.
     */
    @JvmStatic
    fun didReceiveJwt(preferences: SharedPreferences, intent: Intent): Boolean {
        return saveDebugModeSettingsFromIntent(intent, preferences);
    }



    /**
     * Base64-decodes X.509-encoded key bytes; malformed text or bytes throw, and decodeJwt catches
     * them.
     */
    private fun ecPubKeyFromString(publicKey: String): ECPublicKey {
        val keyFactory = KeyFactory.getInstance("ECDSA", "SC")

        val decoded = Base64.decode(publicKey, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(decoded)

        return keyFactory.generatePublic(keySpec) as ECPublicKey
    }

    /**
     * Returns false and writes nothing when the URI, its host or its token parameter is missing,
     * or the host is not "set".
     */
    private fun saveDebugModeSettingsFromIntent(intent: Intent, preferences: SharedPreferences): Boolean {
        val data: Uri? = intent.data;
        if (data == null) {
            return false;
        }

        val host: String? = data.host;
        if (host == null) {
            return false;
        }

        if (!host.equals("set")) {
            return false;
        }

        val token = data.getQueryParameter("token");
        if (token == null) {
            return false;
        }

        // commit() writes synchronously and replaces any earlier token, so the new one is stored
        // before true is returned; a URI with host "set" and "?token=abc" stores "abc".
        preferences.edit().putString("DebugMode.jwt", token).commit();
        return true;
    }

    /**
     * Any failure, such as a bad key, a malformed token, a wrong signature or an expired token
     * rejected by the parser, is logged and gives null.
     */
    private fun decodeJwt(publicKey: String, token: String): Jws<Claims>? {
        return try {
            val verifyKey = ecPubKeyFromString(publicKey)
            Jwts.parser()
                .verifyWith(verifyKey)
                .build()
                .parseSignedClaims(token)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    data class DebugModeSettings(
        val expirationDate: Date,
        val debugModeEnabled: Boolean,
        val applicationId: String,
    ) {
        companion object {
            /**
             * A missing or wrongly typed debug_mode or application_id claim makes a cast throw,
             * which is caught and turned into null.
             */
            fun from(jwt: Jws<Claims>): DebugModeSettings? {
                return try {
                    DebugModeSettings(
                        expirationDate = jwt.payload.expiration,
                        debugModeEnabled = jwt.payload["debug_mode"] as Boolean,
                        applicationId = jwt.payload["application_id"] as String
                    )
                } catch (e: Exception) {
                    Log.error(e)
                    null
                }
            }
        }
    }

    @VisibleForTesting
    internal fun decodeDebugModeSettings(context: Context, token: String?): DebugModeSettings? {
        // The literal contains a newline between its two halves, and Base64.DEFAULT decoding skips
        // it.
        val publicKey = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETcbJ+RhP4jfCTYbjifETJ0LrozMy" +
                "\nMT7DjbiuNP/2CqAPQQCVtd7DW5louXdVFwOVf8pLqNFFxFvgG0DpXusyfA=="

        if (token == null) {
            return null
        }

        // Each step passes null on, so a failed signature check, bad claims or a different package
        // all end in null.
        return decodeJwt(publicKey, token)
            ?.let { DebugModeSettings.from(it) }
            // Check that the debug mode token is meant for this app.
            ?.takeIf { it.applicationId == context.packageName }
    }

    fun setDebugModeIfNeeded(context: Context, preferences: SharedPreferences) {
        val settings =
            decodeDebugModeSettings(context, preferences.getString("DebugMode.jwt", null))

        // Both conditions are needed: debug_mode true with an expiration one second in the past
        // gives false, and a null settings gives false.
        val debugModeEnabled =
            settings?.debugModeEnabled == true && settings.expirationDate.time > Date().time

        // Runs on every call, so a missing or rejected token switches both settings back off.
        AlphaBuildSettings.alphaBuild = debugModeEnabled
        UrlDownloadQueueSettingsPrivateApi.setCertificatePinningDisabled(debugModeEnabled)
    }
}
