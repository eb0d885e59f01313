/*
 * Selects a handler by lambdaId. When lambdaId is 0, it casts target to a Guid and passes it with
 * a BookPositions to BookDetailsFragment.getReferenceForGuid. Any other value casts target to a
 * SingleSubject and hands it, with an Exception, to
 * FirebaseTokenUpdateListener.registerTokenOnFailure.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.common.Guid
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.rxjava.subjects.SingleSubject

// lambdaId selects which of the merged lambdas this instance stands for
class BookDetailsFragmentExternalSyntheticLambda54(val lambdaId: Int, val target: Any) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (lambdaId) {
            0 -> BookDetailsFragment.getReferenceForGuid(target as Guid, p1 as BookPositions)
            else -> FirebaseTokenUpdateListener.registerTokenOnFailure(target as SingleSubject<*>, p1 as Exception)
        }
    }
}
