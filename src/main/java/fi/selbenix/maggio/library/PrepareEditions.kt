/*
 * Initializes the given editions object and stores it with Provider only when initialization
 * reports success; a false result raises an exception, and nothing is stored.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.editions.EditionsStandalone

internal suspend fun prepareEditions(editionsStandalone: EditionsStandalone?) {
    // A null argument fails here with NullPointerException, before any initialization or storing
    // happens.
    if (editionsStandalone!!.initialize()) {
        Provider.editionsStandalone.set(editionsStandalone)
        return
    }
    // This is reached only when initialize() returns false, because the success branch returns
    // early.
    throw Exception("Unable to initialize Editions")
}
