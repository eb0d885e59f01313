/*
 * Keeps in-memory maps of tracks and albums that mirror the metadata store, writing each change
 * through to it. load() replaces both maps from the store, prunes covers and loads track states,
 * so lookups see stored data only after it has run. Downloads, cancellations and deletions go to
 * the offline track manager, with tracks picked by their current state from trackStates. A track
 * stays as long as its album set is non-empty: deleting an album strips it from each member track
 * and removes tracks left with no album. Forced license renewal events arrive by track guid and
 * renew downloaded tracks across all of that track's albums.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single

class TrackStore(
        private val trackStates: TrackStates,
        private val metadataStore: TrackMetadataStore,
        private val coverImageStore: CoverImageStore,
        private val offlineTrackManager: OfflineTrackManager,
        private val forceLicenseRenewalListener: Observable<Guid>
) {
    private var tracks = mutableMapOf<Guid, Track>()
    private var albums = mutableMapOf<Guid, Album>()

    /**
     * Exposes the state stream of trackStates directly, so observers see every state change it
     * emits.
     */
    val trackStateChanged = trackStates.stateChanged

    fun progress(tracks: List<Guid>): CurrentValueObservable<DownloadProgress> =
            fi.selbenix.booklibraryui.audiobooks.progress(this, tracks)

    fun album(guid: Guid) = albums[guid]

    fun track(guid: Guid) = tracks[guid]

    fun allAlbums() = albums.map { (_, album) -> album }

    fun state(trackGuid: Guid) = trackStates.state(trackGuid)

    /**
     * Must run off the main thread; the maps are replaced rather than merged, so in-memory entries
     * absent from the store are dropped.
     */
    fun load() {
        Assertions.assertNotMainThread()

        val model = metadataStore.load()
        tracks = model.tracks.toMutableMap()
        albums = model.albums.toMutableMap()

        coverImageStore.removeUnusedCovers(model)

        val trackGuids = tracks.map { (_, track) -> track.guid }
        trackStates.loadStates(trackGuids)
    }

    /**
     * Returns the tracks as actually saved, which can differ from the input in their album sets.
     */
    fun setTracks(tracks: List<Track>): List<Track> {
        val updatedTracks = tracks.map { track ->
            val existingTrack = track(track.guid)
            // When the stored track belongs to an album the incoming track does not name, both album
            // sets are united so earlier memberships are kept.
            if (existingTrack == null || track.albumGuids.containsAll(existingTrack.albumGuids)) return@map track
            // Example: stored album set {A}, incoming {B} gives {A, B}; an incoming {A, B} is
            // already a superset and is saved unchanged.
            track.copy(albumGuids = existingTrack.albumGuids + track.albumGuids)
        }
        updateTracks(updatedTracks)
        return updatedTracks
    }

    fun setAlbum(album: Album): Album {
        updateAlbum(album)
        return album
    }

    /**
     * Unknown guids are dropped silently, and only None or Failed tracks are passed on; false
     * means nothing qualified and no download was started.
     */
    fun downloadTracks(id: String, trackGuids: List<Guid>, subscriptionId: String?): Boolean {
        val tracksToDownload = trackGuids
                .mapNotNull { tracks[it] }
                .filter { state(it.guid).let { state -> state is TrackState.None || state is TrackState.Failed } }

        if (tracksToDownload.isNotEmpty()) {
            offlineTrackManager.download(id, tracksToDownload, subscriptionId)
            return true
        }
        return false
    }

    /**
     * Cancels the album-level download keyed by the guid string, then deletes only tracks still
     * queued or downloading, leaving downloaded ones.
     */
    fun cancelAlbumDownload(albumGuid: Guid) {
        val album = album(albumGuid) ?: run {
            Log.warn { "No album found with guid: $albumGuid" }
            return
        }
        offlineTrackManager.cancelDownload(albumGuid.toString())
        cancelTrackDownloads(album.trackGuids)
    }

    private fun cancelTrackDownloads(trackGuids: List<Guid>) {
        val tracksToCancel = trackGuids
                .filter { trackGuid ->
                    val state = state(trackGuid)
                    state is TrackState.Queued || state is TrackState.Downloading
                }
                .mapNotNull { track(it) }
        offlineTrackManager.delete(tracksToCancel)
    }

    fun delete(albumGuid: Guid) {
        // Runs before the map lookup, so the stored album is deleted even when the in-memory map
        // lacks it.
        metadataStore.deleteAlbum(albumGuid)

        val album = albums.remove(albumGuid) ?: run {
            Log.warn { "Album not found: $albumGuid" }
            return
        }
        delete(albumGuid, album.trackGuids)
    }

    /**
     * Example: a track in albums {X, Y} loses X and is saved with {Y}; a track only in X is
     * removed from memory, offline storage and metadata.
     */
    fun delete(albumGuid: Guid, trackGuids: List<Guid>) {
        val listRemove = mutableListOf<Track>()
        val listUpdate = mutableListOf<Track>()
        trackGuids.forEach { trackGuid ->
            val track = track(trackGuid) ?: run {
                Log.warn { "No track found for id: $trackGuid" }
                return@forEach
            }

            val remainingAlbumGuids = track.albumGuids.filterNot { guid ->
                guid == albumGuid
            }.toSet()
            if (remainingAlbumGuids.isEmpty()) {
                listRemove.add(track)
            } else {
                listUpdate.add(track.copy(albumGuids = remainingAlbumGuids))
            }
        }

        // Delete track if it is not part of any other album.
        listRemove.forEach { tracks.remove(it.guid) }

        if (listUpdate.isNotEmpty()) updateTracks(listUpdate)

        offlineTrackManager.delete(listRemove)

        metadataStore.deleteTracks(listRemove.map { it.guid })
    }

    /**
     * Writes to both the map and the metadata store so the two stay in step.
     */
    private fun updateTracks(tracks: List<Track>) {
        tracks.forEach { this.tracks[it.guid] = it }
        metadataStore.save(tracks)
    }

    private fun updateAlbum(album: Album) {
        albums[album.guid] = album
        metadataStore.save(album)
    }

    init {
        // Subscribed for the store's whole lifetime from construction; the disposable is
        // discarded.
        forceLicenseRenewalListener.subscribeBy(onNext = { forceRenewOfflineLicenses(it) }).ignoreDisposable()
    }

    private fun forceRenewOfflineLicenses(guid: Guid) {
        RichieErrorReporting.addBreadcrumb("Renewing license for all albums associated with track: $guid")
        // For an unknown track guid only the breadcrumb is recorded.
        val track = track(guid) ?: return
        val tracks = track.albumGuids.flatMap {
            album(it)?.trackGuids?.mapNotNull { guid -> track(guid) } ?: emptyList()
        }

        // Only Downloaded tracks are renewed; the result is subscribed without handlers.
        val tracksToRenew = tracks.filter { state(it.guid) is TrackState.Downloaded }

        forceRenewLicenses(tracksToRenew).subscribeBy()
    }

    private fun forceRenewLicenses(tracks: List<Track>): Single<Unit> = offlineTrackManager.forceRenewLicenses(tracks)
}
