/*
 * Captures a Guid and passes it, with each Optional received, to
 * BookDetailsFragment.onCreateViewForGuid. BookDetailsFragmentExternalSyntheticLambda24 wraps it
 * when lambdaId is 0.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Guid
import fi.selbenix.common.Optional

class BookDetailsFragmentExternalSyntheticLambda23(val guid: Guid) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return BookDetailsFragment.onCreateViewForGuid(guid, p1 as Optional<*>)
    }
}
