/*
 * Forwards the captured value and a single argument to a static handler picked by lambdaId.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.playlists.PlaylistsAudiobooksGateway

// lambdaId selects which of the merged lambdas this instance stands for
class BookDetailsFragmentExternalSyntheticLambda18(val metadata: Metadata, val lambdaId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (lambdaId) {
            // Branch 0 uses the field as Metadata for
            // BookDetailsFragment.getReferenceFromPositions. Every other lambdaId casts the same
            // field to PlaylistResponse for PlaylistsAudiobooksGateway.addToPlaylistsOnDone, so
            // the object stored there must be a PlaylistResponse.
            0 -> BookDetailsFragment.getReferenceFromPositions(metadata, p1 as BookPositions)
            else -> PlaylistsAudiobooksGateway.addToPlaylistsOnDone(metadata as PlaylistResponse, p1 as Unit)
        }
    }
}
