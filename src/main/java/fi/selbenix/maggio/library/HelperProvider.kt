package fi.selbenix.maggio.library

import fi.selbenix.common.promise.ProviderSingleWrapper

/**
 * Process-wide flags of the UI.
 */
object HelperProvider {
    /** Set the first time the main (library) activity is shown in this process. */
    val mainActivityShown = ProviderSingleWrapper<Boolean>()
}
