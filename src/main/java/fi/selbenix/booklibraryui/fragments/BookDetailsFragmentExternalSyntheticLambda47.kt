/*
 * Keeps the binding, fragment and Metadata, and passes them with each Optional to
 * BookDetailsFragment.onCreateViewBindMetadata, in the order fragment, metadata, binding,
 * optional.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookDetailsBinding
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Optional

class BookDetailsFragmentExternalSyntheticLambda47(val binding: BooklibraryuiFragmentBookDetailsBinding, val fragment: BookDetailsFragment, val metadata: Metadata) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return BookDetailsFragment.onCreateViewBindMetadata(fragment, metadata, binding, p1 as Optional<*>)
    }
}
