package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import com.google.firebase.messaging.FirebaseMessaging
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.AppLaunchLogForwarder
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

/**
 * Keeps the Firebase messaging token in the preferences ("push_instance_token"), where the push
 * registration reads it.
 */
class FirebaseTokenUpdateListener(
    private val preferences: SharedPreferences,
    private val launchLogListener: AppLaunchLogForwarder,
) {
    /**
     * Fetches the current token and stores it when it changed. Succeeds with the token; fails when
     * Firebase gives none (the app launch then retries).
     */
    fun ensureFirebaseId(): Single<String> {
        val subject = SingleSubject.create<String>()
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> storeToken(preferences, token); subject.onSuccess(token) }
            .addOnFailureListener { registerTokenOnFailure(subject, it) }
        return subject
    }

    companion object {
        const val KEY_TOKEN = "push_instance_token"

        @JvmStatic
        fun registerTokenOnFailure(subject: SingleSubject<*>, exception: Exception) {
            Log.warn("Could not get the Firebase token: $exception")
            subject.onError(exception)
        }

        /** Stores the token; true when it differs from the one stored before. */
        fun storeToken(preferences: SharedPreferences, token: String): Boolean {
            if (preferences.getString(KEY_TOKEN, null) == token) return false
            Log.debug("New Firebase token")
            preferences.edit().putString(KEY_TOKEN, token).apply()
            return true
        }
    }
}
