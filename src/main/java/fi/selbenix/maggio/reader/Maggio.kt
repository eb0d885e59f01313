package fi.selbenix.maggio.reader

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.NormalClock
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import java.io.File

/**
 * The e-paper reader's process-wide parts: the ad manager its ad spreads ask for ads and the app's
 * page bookmarks, set when the editions are set up, and the global key-value store that ads and
 * purchase-flow pages share.
 */
class Maggio private constructor(val adManager: AdManager) {

    companion object {
        private const val GLOBAL_KEY_VALUE_STORE_FILE = "maggio_global_key_value_store.json"

        @Volatile
        private var instance: Maggio? = null
        private var globalKeyValueStore: KeyValueStore? = null

        @Volatile
        private var bookmarksGatewayProvider: () -> BookmarksGateway? = { null }

        /**
         * Sets the ad manager of the reader and where it finds the app's page bookmarks (again
         * after an app restart).
         */
        @JvmStatic
        fun configure(adManager: AdManager, bookmarksGateway: () -> BookmarksGateway? = { null }): Maggio {
            bookmarksGatewayProvider = bookmarksGateway
            return Maggio(adManager).also { instance = it }
        }

        /** The app's page bookmarks, or null when the app keeps none (now). */
        @JvmStatic
        fun bookmarksGateway(): BookmarksGateway? = bookmarksGatewayProvider()

        /** The configured reader; throws before [configure]. */
        @JvmStatic
        fun getInstance(): Maggio = instance ?: throw IllegalStateException("Maggio is not configured")

        /** The one store of the process, read from its file the first time it is asked for. */
        @JvmStatic
        @Synchronized
        fun getGlobalKeyValueStore(context: Context): KeyValueStore =
            globalKeyValueStore ?: KeyValueStore(
                File(context.applicationContext.filesDir, GLOBAL_KEY_VALUE_STORE_FILE),
                ExecutorPool.fsExecutor,
                NormalClock(),
            ).also {
                it.readPersistedValues()
                globalKeyValueStore = it
            }
    }
}
