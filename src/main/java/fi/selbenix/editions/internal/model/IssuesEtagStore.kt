package fi.selbenix.editions.internal.model

import android.content.SharedPreferences

class IssuesEtagStore(private val sharedPreferences: SharedPreferences) {
    var etag: String?
    get() = sharedPreferences?.getString(KEY_ISSUES_ETAG, null)

    set(etag) {
        // Null removes the key instead of storing it, so the getter returns null again.
        if (etag == null) {
            sharedPreferences?.edit()?.remove(KEY_ISSUES_ETAG)?.apply()
        } else {
            sharedPreferences?.edit()?.putString(KEY_ISSUES_ETAG, etag)?.apply()
        }
    }
}
