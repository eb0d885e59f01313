/*
 * Stand-in for the e-paper reader's native page renderer libraries. The app loads them once at
 * start; on this host there are no native libraries, so loading is a no-op that records it ran.
 */
package fi.selbenix.maggio.reader.rendering

object IssueRenderingLifecycle {

    @Volatile
    var nativeLibrariesLoaded: Boolean = false
        private set

    @JvmStatic
    fun loadNativeLibraries() {
        nativeLibrariesLoaded = true
    }
}
