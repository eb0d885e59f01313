package fi.selbenix.maggio.library.editions

/** A request (e.g. an edition download) that waits for the paywall and goes on once it closes. */
fun interface RequestCompletable {
    fun complete()
}
