package fi.selbenix.maggio.library.util

/**
 * Holds objects under a key for a short while, e.g. across the start of another activity: one
 * screen saves, a later one consumes.
 */
object TemporaryObjectHolder {
    private val objects = mutableMapOf<String, Any?>()

    @JvmStatic
    fun save(key: String, value: Any?) {
        synchronized(objects) { objects[key] = value }
    }

    @JvmStatic
    fun hasValue(key: String): Boolean = synchronized(objects) { objects[key] != null }

    /** Returns the object saved under [key] and forgets it. */
    @JvmStatic
    fun consume(key: String): Any? = synchronized(objects) { objects.remove(key) }
}
