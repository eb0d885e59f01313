package fi.selbenix.ads.interfaces

/**
 * String values by key, each kept for a maximum age; a null value removes the key.
 */
interface ReadWriteKeyValueStore {
    fun get(key: String): String?

    fun set(key: String, value: String?)

    /** [maxAge] is in seconds. */
    fun set(key: String, value: String?, maxAge: Double)
}
