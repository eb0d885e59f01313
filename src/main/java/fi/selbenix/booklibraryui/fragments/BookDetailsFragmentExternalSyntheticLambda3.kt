/*
 * A stateless two-argument callback that casts both inputs to Optional and returns the result of
 * BookDetailsFragment.onViewCreatedCombine. BookDetailsFragmentExternalSyntheticLambda4 wraps it.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Optional

class BookDetailsFragmentExternalSyntheticLambda3 : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return BookDetailsFragment.onViewCreatedCombine(p1 as Optional<*>, p2 as Optional<*>)
    }
}
