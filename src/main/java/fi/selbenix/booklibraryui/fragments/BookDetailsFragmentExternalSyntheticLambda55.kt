/*
 * A stateless callback that casts its input to Optional and returns the result of
 * BookDetailsFragment.onStopWithOptional.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Optional

class BookDetailsFragmentExternalSyntheticLambda55 : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return BookDetailsFragment.onStopWithOptional(p1 as Optional<*>)
    }
}
