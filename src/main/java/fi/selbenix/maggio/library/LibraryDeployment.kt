package fi.selbenix.maggio.library

import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log

/**
 * What differs between deployments of the library: the content provider authority and whether
 * this is a preview build. [INSTANCE] is this build's deployment.
 */
abstract class LibraryDeployment {
    abstract fun getAuthority(): String

    open fun isPreview(): Boolean = false

    companion object {
        @JvmField
        val INSTANCE: LibraryDeployment = LibraryDeploymentImpl()

        /**
         * In alpha builds a failed assertion stops the app, so that it is noticed; elsewhere it is
         * logged and reported only.
         */
        @JvmStatic
        fun setAssertDebugMode() {
            if (!AlphaBuildSettings.isAlphaBuild) {
                return
            }
            Assertions.setAssertionCallback { error ->
                Log.error("Assertion failed in an alpha build", error)
                Librarian.reportError(errorMessage = "Assertion failure", throwable = error)
                throw error
            }
        }
    }
}
