/*
 * Captures a fragment and a Guid and passes them, Guid first, with each BookPositions to
 * BookDetailsFragment.downloadBookWithPositions.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.common.Guid

class BookDetailsFragmentExternalSyntheticLambda31(val fragment: BookDetailsFragment, val guid: Guid) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return BookDetailsFragment.downloadBookWithPositions(guid, fragment, p1 as BookPositions)
    }
}
