/*
 * Adapts a stored Kotlin function to the rxjava Function interface. When lambdaId is 0, it sends a
 * BookDetailsFragmentExternalSyntheticLambda23 and the input to
 * BookDetailsFragment.onCreateViewMap. Any other value sends a
 * PlaylistsAudiobooksGatewayExternalSyntheticLambda33 to
 * PlaylistsAudiobooksGateway.removeFromPlaylistsMap.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.playlists.PlaylistsAudiobooksGateway
import fi.selbenix.booklibraryui.playlists.PlaylistsAudiobooksGatewayExternalSyntheticLambda33
import fi.selbenix.rxjava.functions.Function

// lambdaId selects which of the merged lambdas this instance stands for
class BookDetailsFragmentExternalSyntheticLambda24(val function: Function1<*, *>, val lambdaId: Int) : Function<Any?, Any?> {
    override fun apply(t: Any?): Any? {
        // A stored function of the wrong type for its lambdaId makes the cast throw on the first
        // apply.
        return when (lambdaId) {
            0 -> BookDetailsFragment.onCreateViewMap(function as BookDetailsFragmentExternalSyntheticLambda23, t)
            else -> PlaylistsAudiobooksGateway.removeFromPlaylistsMap(function as PlaylistsAudiobooksGatewayExternalSyntheticLambda33, t)
        }
    }
}
