/*
 * Captures a Metadata so a one-argument callback can hand it, with an Optional, to
 * BookDetailsFragment.fetchDownloadUriListForMetadata.
 * BookDetailsFragmentExternalSyntheticLambda17 wraps it when lambdaId is 0.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Optional

class BookDetailsFragmentExternalSyntheticLambda16(val metadata: Metadata) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return BookDetailsFragment.fetchDownloadUriListForMetadata(metadata, p1 as Optional<*>)
    }
}
