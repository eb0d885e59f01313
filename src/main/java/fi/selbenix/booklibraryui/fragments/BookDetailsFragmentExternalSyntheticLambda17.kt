/*
 * Adapts a stored Kotlin function to the rxjava Function interface. When lambdaId is 0, it sends a
 * BookDetailsFragmentExternalSyntheticLambda16 and the input to
 * BookDetailsFragment.fetchDownloadUriListMap. Any other value sends a
 * PlaylistsAudiobooksGatewayExternalSyntheticLambda27 to
 * PlaylistsAudiobooksGateway.addToPlaylistsMap.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.playlists.PlaylistsAudiobooksGateway
import fi.selbenix.booklibraryui.playlists.PlaylistsAudiobooksGatewayExternalSyntheticLambda27
import fi.selbenix.rxjava.functions.Function

// lambdaId selects which of the merged lambdas this instance stands for
class BookDetailsFragmentExternalSyntheticLambda17(val function: Function1<*, *>, val lambdaId: Int) : Function<Any?, Any?> {
    override fun apply(t: Any?): Any? {
        return when (lambdaId) {
            0 -> BookDetailsFragment.fetchDownloadUriListMap(function as BookDetailsFragmentExternalSyntheticLambda16, t)
            else -> PlaylistsAudiobooksGateway.addToPlaylistsMap(function as PlaylistsAudiobooksGatewayExternalSyntheticLambda27, t)
        }
    }
}
