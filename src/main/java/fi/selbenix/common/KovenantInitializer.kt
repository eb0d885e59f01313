/*
 * Starts Kovenant for Android, then makes repeated promise completion a silent no-op.
 */
package fi.selbenix.common

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.android.startKovenant

object KovenantInitializer {
    fun configureKovenant() {
        startKovenant()

        Kovenant.context {
            multipleCompletion = { _, _ -> }
        }
    }
}
