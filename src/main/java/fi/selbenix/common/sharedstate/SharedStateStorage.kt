package fi.selbenix.common.sharedstate

import java.util.concurrent.ConcurrentHashMap

/**
 * Values shared between the parts of the app that render content and report on it (feeds, web
 * views, analytics), by key. A null value removes the key.
 */
class SharedStateStorage {
    private val state = ConcurrentHashMap<String, Any>()

    operator fun get(key: String): Any? = state[key]

    operator fun set(key: String, value: Any?) {
        if (value == null) state.remove(key) else state[key] = value
    }

    /** A copy of every value held now. */
    val values: Map<String, Any>
        get() = HashMap(state)
}
