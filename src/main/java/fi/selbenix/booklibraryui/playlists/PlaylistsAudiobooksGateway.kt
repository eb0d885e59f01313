/*
 * Keeps the audiobook library in step with server playlists and opens, downloads and deletes the
 * audiobooks that stand for them. Each playlist maps to an audiobook under the same guid. Its
 * tracks are fetched through trackMetadataNetworking and turned into ItemMetadata, then written
 * with createMetadata or updateMetadata as Kind.MUSIC. Most library work is chained on
 * audiobooksLoaded so that it waits for loading to finish; download, downloadState, existingPlayer
 * and openPlaylist read the library at once. Failures inside the chains surface as errors on the
 * returned Single.
 */
package fi.selbenix.booklibraryui.playlists

import android.content.Context
import android.content.Intent
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.ItemMetadata
import fi.selbenix.booklibraryui.audiobooks.Kind
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.extensions.onWillOpenPlaylist
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import kotlin.Pair
import kotlin.Unit

class PlaylistsAudiobooksGateway(
    private val audiobookLibrary: AudiobookLibrary,
    private val trackMetadataNetworking: TrackMetadataNetworking,
    private val coverInfoProvider: CoverInfoProvider,
    private val lastAccessedStore: LastAccessedStore,
    private val bookOpening: BookOpening?,
    private val networkStateProvider: NetworkStateProvider,
) {
    /**
     * Every flatMap or map on this Single defers its body until the library reports loading
     * complete, so library lookups inside see the loaded audiobooks.
     */
    private val audiobooksLoaded = audiobookLibrary.audiobookLoadingCompleted

    /**
     * Chooses update or create by whether an audiobook already exists for the guid; the trailing
     * map drops the Audiobook that createPlaylist emits so both branches give Unit.
     */
    fun editPlaylist(playlist: PlaylistResponse): Single<Unit> =
        audiobooksLoaded.flatMap {
            val audiobook = audiobookLibrary.audiobook(playlist.guid)
            if (audiobook != null) {
                editPlaylist(playlist, audiobook)
            } else {
                createPlaylist(playlist)
            }
        }.map {}

    private fun editPlaylist(
        response: PlaylistResponse,
        audiobook: Audiobook,
    ): Single<Unit> {
        return audiobooksLoaded
            .map { response.tracks.distinct() }
            .flatMap { trackMetadataNetworking.trackMetadata(it) }
            .map { audioItems ->
                val itemMetadata = playlistItemMetadataFromAudioItems(response, audioItems)
                val success = audiobook.updateMetadata(
                    itemMetadata,
                    response.revision,
                    response.title,
                    response.authorOrArtist ?: "",
                    coverInfoProvider.coverInfoForMetadata(response).url,
                    Kind.MUSIC,
                    response,
                )
                // Turns a false result into an error so callers such as the zip in editPlaylists
                // fail instead of silently continuing.
                if (!success) {
                    throw Exception("Could not update audiobook for playlist")
                }
            }
            .map {}
    }

    private fun bookOpening(response: PlaylistResponse): Single<BookOpeningPolicy> {
        // Without internet the policy handed to the extension is a NETWORK_ERROR denial; when
        // bookOpening is null, ALLOW is returned whatever the network state.
        val preconditionCheck = if (networkStateProvider.isInternetConnectionAvailable) {
            BookOpeningPolicy.ALLOW
        } else {
            BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NETWORK_ERROR)
        }
        return bookOpening?.onWillOpenPlaylist(response, preconditionCheck) ?: Single.just(BookOpeningPolicy.ALLOW)
    }

    private fun createPlaylists(playlists: List<PlaylistResponse>): Single<Unit> {
        return audiobooksLoaded.flatMap {
            // An empty list returns Single.just(Unit) directly instead of zipping zero sources.
            if (playlists.isNotEmpty()) {
                Single.zip(playlists.map { createPlaylist(it) }) {}
            } else {
                Single.just(Unit)
            }
        }
    }

    private fun editPlaylists(pairs: List<Pair<PlaylistResponse, Audiobook>>): Single<Unit> {
        return audiobooksLoaded.flatMap {
            if (pairs.isNotEmpty()) {
                Single.zip(pairs.map { editPlaylist(it.first, it.second) }) {}
            } else {
                Single.just(Unit)
            }
        }
    }

    private fun playlistItemMetadataFromAudioItems(
        response: PlaylistResponse,
        audioItems: List<AudioItem>,
    ): List<ItemMetadata> {
        // Output order follows response.tracks; first throws if a track has no fetched AudioItem,
        // and the non-null assertion throws if its audioAsset is null, either failing the
        // enclosing Single.
        return response.tracks.map { trackGuid ->
            val item = audioItems.first { it.guid == trackGuid }
            ItemMetadata(
                item.title,
                item.artist,
                item.guid,
                coverInfoProvider.coverInfoForTrack(trackGuid).url,
                item.audioAsset!!,
            )
        }
    }

    /**
     *  Remove existing playlists from app storage that the user no longer has coming down from the server.
     *  Update playlist's existing .audiobook mediafiles if metadata has changed server side (playlist tracks)
     *  Create .audiobooks for the new playlists the user now has.
     */
    fun verifyPlaylists(
        playlists: List<PlaylistResponse>,
        playlistsOnDisk: List<PlaylistResponse> = emptyList(),
    ): Single<Unit> {
        return audiobooksLoaded.flatMap {
            val playlistsToUpdate = mutableListOf<Pair<PlaylistResponse, Audiobook>>()
            val playlistsToCreate = mutableListOf<PlaylistResponse>()
            val currentLocalGuids = playlists.map { it.guid }
            // Guids on disk but absent from the server list are removed; for playlists [A, B] and
            // disk [A, C] only C is deleted.
            val playlistsOnDiskToRemove = playlistsOnDisk.map { it.guid }.filter { it !in currentLocalGuids }
            playlists.forEach {
                val audiobook = audiobookLibrary.audiobook(it.guid)
                if (audiobook != null) {
                    // Compares ordered guid lists, so a reorder such as [t1, t2] against [t2, t1]
                    // triggers an update, while identical lists leave the audiobook untouched.
                    if (audiobook.tracks.map { track -> track.guid } != it.tracks) {
                        playlistsToUpdate.add(Pair(it, audiobook))
                    }
                } else {
                    playlistsToCreate.add(it)
                }
            }

            val creationSingle = createPlaylists(playlistsToCreate)
            val editSingle = editPlaylists(playlistsToUpdate)
            val deletionSingle = deletePlaylists(playlistsOnDiskToRemove)

            // Completes only after creation, editing and deletion have all emitted.
            Single.zip(creationSingle, editSingle, deletionSingle) { _, _, _ -> }
        }
    }

    /**
     * Fetches audiobook events for a given playlist
     */
    fun audiobookEvents(playlistId: Guid): Observable<Audiobook.Event>? {
        // Null when no audiobook exists for the guid, not an empty stream.
        return audiobookLibrary.audiobook(playlistId)?.events
    }

    /**
     * Creates an audiobook from a playlist.
     */
    fun createPlaylist(playlist: PlaylistResponse): Single<Audiobook> {
        return audiobooksLoaded
            .map { playlist.tracks.distinct() }
            .flatMap { tracks -> trackMetadataNetworking.trackMetadata(tracks) }.map { audioItems ->
                val itemMetadata = playlistItemMetadataFromAudioItems(playlist, audioItems)
                // A null from createAudiobook becomes an error before any metadata is written.
                val audiobook = audiobookLibrary.createAudiobook(playlist.guid) ?: throw Exception("Could not create audiobook for playlist")
                val success = audiobook.createMetadata(
                    itemMetadata,
                    playlist.revision,
                    playlist.title,
                    playlist.authorOrArtist ?: "",
                    coverInfoProvider.coverInfoForMetadata(playlist).url,
                    Kind.MUSIC,
                )

                if (success) {
                    audiobook
                } else {
                    throw Exception("Could not create audiobook for playlist")
                }
            }
    }

    fun deletePlaylist(playlistId: Guid): Single<Unit> {
        // Deletion waits for library loading like the other mutations; the result of
        // deleteAudiobook is discarded.
        return audiobooksLoaded.map {
            audiobookLibrary.deleteAudiobook(playlistId)
            Unit
        }
    }

    fun deletePlaylists(playlistIds: List<Guid>): Single<Unit> {
        return if (playlistIds.isNotEmpty()) {
            Single.zip(playlistIds.map { deletePlaylist(it) }) {}
        } else {
            Single.just(Unit)
        }
    }

    /**
     * Starts or continues downloading the audiobook for the given playlist, or stops a download in progress.
     */
    fun download(
        playlistId: Guid,
        url: String?,
    ): DownloadStartResult {
        val audiobook =
            audiobookLibrary.audiobook(playlistId) ?: return DownloadStartResult.AudiobookNotFoundError
        // Fresh or undownloaded books start a download, finished ones are left alone and report
        // Downloaded.
        return when (audiobook.diskState) {
            Audiobook.DiskState.CREATED, Audiobook.DiskState.UNDOWNLOADED -> {
                audiobook.startDownload(url)
                DownloadStartResult.Started
            }
            Audiobook.DiskState.PARTIALLY_DOWNLOADED -> {
                // A null loadingState means nothing is running, so the download resumes; otherwise
                // the call acts as a toggle and stops the running load with false.
                if (audiobook.loadingState == null) {
                    audiobook.continueDownload(url)
                    DownloadStartResult.Started
                } else {
                    audiobook.stopLoading(false)
                    DownloadStartResult.Stopped
                }
            }
            Audiobook.DiskState.DOWNLOADED -> {
                DownloadStartResult.Downloaded
            }
        }
    }

    /**
     * Null when the playlist has no audiobook.
     */
    fun downloadState(playlistId: Guid): PlaylistDownloadState? =
        audiobookLibrary.audiobook(playlistId)?.let { audiobook ->
            PlaylistDownloadState(audiobook.diskState, audiobook.loadingState)
        }

    fun existingPlayer(playlistId: Guid): AudiobookPlayer? {
        val audiobook = audiobookLibrary.audiobook(playlistId) ?: return null
        // Only returns a player the library already holds; it never creates one.
        return if (audiobookLibrary.hasAudiobookPlayer(audiobook)) {
            audiobookLibrary.audiobookPlayer(audiobook)
        } else {
            null
        }
    }

    fun openPlaylist(context: Context, playlist: PlaylistResponse, autoPlay: Boolean, startingTrackPosition: Position?): Single<PlaylistOpeningPolicy> {
        val audiobook = audiobookLibrary.audiobook(playlist.guid)
            ?: return Single.just(PlaylistOpeningPolicy.OpeningFailure)

        // The intent is built before anything else so that a missing intent fails early without
        // recording access or touching playback.
        val intent = audiobook.intentForPlayerActivity(context, startingTrackPosition, playlist)
            ?: return Single.just(PlaylistOpeningPolicy.OpeningFailure)

        // Access is recorded before the policy check, so it is stored even if opening is later
        // denied.
        lastAccessedStore.setLastAccessDate(listOf(playlist.guid))

        existingPlayer(playlist.guid)?.let {
            if (it.guid == playlist.guid) {
                // A given position takes priority; otherwise playback is toggled only when nothing
                // is playing and autoPlay is set, so a playing book is not paused.
                if (startingTrackPosition != null) {
                    it.prepareForPlaybackAtPosition(startingTrackPosition, true)
                } else {
                    if (!it.isPlaying) {
                        if (autoPlay) {
                            it.togglePlay()
                        }
                    }
                }
                // An existing matching player opens straight away and skips the bookOpening
                // policy.
                context.startActivity(intent)
                return Single.just(PlaylistOpeningPolicy.Success)
            }
        }

        // Without a player the activity starts only on ALLOW; any other policy is returned wrapped
        // so the caller can show its reason.
        return bookOpening(playlist).map { policy ->
            if (policy == BookOpeningPolicy.ALLOW) {
                context.startActivity(intent)
                PlaylistOpeningPolicy.Success
            } else {
                PlaylistOpeningPolicy.PolicyFailure(policy)
            }
        }
    }

    fun verifyLocalPlaylists(playlists: Map<Guid, PlaylistResponse>): Single<Unit> {
        // Passes only the map's values, so playlistsOnDisk stays empty and nothing is deleted
        // here.
        return audiobooksLoaded.flatMap { verifyPlaylists(playlists.values.toList()) }.map {}
    }
}
