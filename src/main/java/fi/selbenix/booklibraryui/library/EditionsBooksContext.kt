package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.editions.Editions
import fi.selbenix.rxjava.Observable

/** The Editions library the book library shows editions from, and its init state and logger. */
class EditionsBooksContext(
    val editions: Editions,
    val initToken: EditionsInitToken?,
    val eventLogger: EditionsEventLogger?,
)

/** Tells when Editions has finished initializing. */
class EditionsInitToken(val initCompleted: Observable<InitCompletion>) {
    enum class InitCompletion {
        WAITING,
        FAILED,
        COMPLETED,
    }
}
