package fi.selbenix.common

/**
 * Whether this install runs as an alpha (internal test) build, which turns on the debugging aids
 * of debuggable builds.
 */
object AlphaBuildSettings {
    @JvmStatic
    var alphaBuild: Boolean = false

    @JvmStatic
    val isAlphaBuild: Boolean
        get() = alphaBuild
}
