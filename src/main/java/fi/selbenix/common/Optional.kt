package fi.selbenix.common

/**
 * A value that may be absent, for streams (Rx) that cannot carry null.
 */
data class Optional<T>(val value: T?) {
    val isPresent: Boolean
        get() = value != null

    companion object {
        @JvmStatic
        fun <T> empty(): Optional<T> = Optional(null)
    }
}
