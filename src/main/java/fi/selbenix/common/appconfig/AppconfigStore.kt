package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import kotlinx.serialization.KSerializer

/**
 * Keeps the latest app config of type [T]: its JSON text in [preferences] under [key], and the
 * parsed value. A text that does not parse is not stored, so the last good config stays.
 */
class AppconfigStore<T : Any>(
    private val serializer: KSerializer<T>,
    private val preferences: SharedPreferences,
    private val key: String
) {
    var appconfigJsonString: String? = null
        private set

    var appconfig: T? = null
        private set

    /** The current config (null while none is stored) and each later one. */
    val appconfigListener: CurrentValueObservable<T?>

    private val listenerSubject: BehaviorSubject<T?>

    init {
        val stored = preferences.getString(key, null)
        val parsed = stored?.let { parse(it) }
        if (parsed != null) {
            appconfigJsonString = stored
            appconfig = parsed
        }
        listenerSubject = BehaviorSubject.create()
        appconfigListener = CurrentValueObservable(listenerSubject)
        appconfig?.let { listenerSubject.onNext(it) }
    }

    private fun parse(json: String): T? =
        try {
            JsonSerialization.default.decodeFromString(serializer, json)
        } catch (e: Exception) {
            Log.error(e)
            null
        }

    /** Parses and stores [json]; false when it is no valid config (nothing changes then). */
    fun update(json: String): Boolean {
        val parsed = parse(json) ?: return false
        preferences.edit().putString(key, json).apply()
        appconfigJsonString = json
        appconfig = parsed
        listenerSubject.onNext(parsed)
        return true
    }
}
