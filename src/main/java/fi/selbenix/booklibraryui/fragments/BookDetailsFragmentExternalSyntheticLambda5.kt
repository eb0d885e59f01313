/*
 * Chooses a handler by lambdaId. Branch 0 calls BookDetailsFragment.reportFullBookProgressWithPair
 * with the target fragment, extra as a Metadata and a Pair. Any other value calls
 * IntentArticleOpener.openExternallyWithResult with the target opener, extra as a function and a
 * Boolean.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.maggio.library.notifications.IntentArticleOpener

// lambdaId selects which of the merged lambdas this instance stands for
class BookDetailsFragmentExternalSyntheticLambda5(val target: Any, val lambdaId: Int, val extra: Any) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (lambdaId) {
            0 -> BookDetailsFragment.reportFullBookProgressWithPair(target as BookDetailsFragment, extra as Metadata, p1 as Pair<*, *>)
            else -> IntentArticleOpener.openExternallyWithResult(target as IntentArticleOpener, extra as Function1<*, *>, p1 as Boolean)
        }
    }
}
