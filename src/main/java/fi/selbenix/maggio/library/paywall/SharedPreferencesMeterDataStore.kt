/*
 * Persists the meter's period start and read article ids in a private preferences file, writing
 * each change asynchronously with apply.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import java.util.Date

/**
 * Keeps the meter's data in the app's preferences, so the count survives restarts.
 */
class SharedPreferencesMeterDataStore(context: Context) : MeterDataStore {
    private val preferences = context.getSharedPreferences("news_paywall_meter", Context.MODE_PRIVATE)

    /**
     * Stored as epoch milliseconds; -1 marks absence, so any negative time reads back as null.
     */
    override var periodStart: Date?
        get() = preferences.getLong(KEY_PERIOD_START, -1L).takeIf { it >= 0 }?.let(::Date)
        set(value) {
            preferences.edit().apply {
                if (value == null) remove(KEY_PERIOD_START) else putLong(KEY_PERIOD_START, value.time)
            }.apply()
        }

    /**
     * Returns a copy, since the set from getStringSet must not be modified; a missing entry reads
     * as empty.
     */
    override var usedArticleIds: Set<String>
        get() = preferences.getStringSet(KEY_USED_ARTICLES, null)?.toSet().orEmpty()
        set(value) {
            preferences.edit().putStringSet(KEY_USED_ARTICLES, value.toSet()).apply()
        }

    private companion object {
        const val KEY_PERIOD_START = "period_start"
        const val KEY_USED_ARTICLES = "used_article_ids"
    }
}
