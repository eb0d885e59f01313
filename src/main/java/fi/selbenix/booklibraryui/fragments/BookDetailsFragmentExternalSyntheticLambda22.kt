/*
 * Holds the binding, fragment and Metadata, and passes them with each Triple to
 * BookDetailsFragment.downloadBookUpdateView. Note that the call order is fragment, binding,
 * metadata, not the constructor order.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookDetailsBinding
import fi.selbenix.booklibraryui.metadata.Metadata

class BookDetailsFragmentExternalSyntheticLambda22(val binding: BooklibraryuiFragmentBookDetailsBinding, val fragment: BookDetailsFragment, val metadata: Metadata) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return BookDetailsFragment.downloadBookUpdateView(fragment, binding, metadata, p1 as Triple<*, *, *>)
    }
}
