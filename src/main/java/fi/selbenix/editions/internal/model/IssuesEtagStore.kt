/*
 * Keeps a single ETag string in the given SharedPreferences. Setting null removes the key, so the
 * getter then returns null, the same as before any value was saved.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences

private const val KEY_ISSUES_ETAG = "IssuesEtagStore.issuesEtag"

class IssuesEtagStore(private val sharedPreferences: SharedPreferences) {
    val etag: String?
    get() = sharedPreferences?.getString(KEY_ISSUES_ETAG, null)

    fun setEtag(etag: String?) {
        if (etag == null) {
            sharedPreferences?.edit()?.remove(KEY_ISSUES_ETAG)?.apply()
        } else {
            sharedPreferences?.edit()?.putString(KEY_ISSUES_ETAG, etag)?.apply()
        }
    }
}
