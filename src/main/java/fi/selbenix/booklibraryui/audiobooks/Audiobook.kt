/*
 * Keeps one audiobook's album and track records, stores them through a track store, runs their
 * download and reports progress through two publish streams. createMetadata (or updateMetadata)
 * turns item metadata into an Album and Tracks and saves them, and startDownload or
 * continueDownload then asks the store to download and subscribes to its progress stream. The
 * subscription updates currentLoadingState and emits Events, and each downloaded track also pushes
 * a fresh Toc. diskState is worked out on each read from per-track states in the library's track
 * store, and generateToc caches its result in latestToc for position lookups. invalidate is
 * one-way: it completes both streams, and the guards elsewhere then end calls early with fallback
 * values.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.content.Intent
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.unsafeCast
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.net.URL

/**
 * A null track list becomes an empty one, which leaves the book in DiskState.CREATED until
 * metadata is stored.
 */
class Audiobook(
    val guid: Guid,
    tracks: List<Track>?,
    internal var album: Album?,
    private val trackStore: TrackStore,
    private val coverImageStore: CoverImageStore
) {
    /**
     * Non-null only while a progress subscription is live; createMetadata and continueDownload
     * require it to be null, stopLoading requires it to be set.
     */
    private var progressDisposable: Disposable? = null
    /**
     * Read by playbackInfoAtPosition for file offsets; it stays null until generateToc runs
     * through loadState, a download progress update or updateMetadata.
     */
    internal var latestToc: Toc? = null
    /**
     * Set only by invalidate and never cleared.
     */
    private var isInvalidated = false

    /**
     * Replaced only by createMetadata and updateMetadata, each time with the list returned by
     * trackStore.setTracks.
     */
    var tracks: List<Track> = tracks ?: listOf()
        private set

    /**
     * Duplicate URLs are removed so each image is requested once; with no URLs nothing is zipped,
     * and the zipped result is only logged.
     */
    private fun fetchTrackCoverImages(tracks: List<Track>) {
        val imageUrls = tracks.mapNotNull {
            it.coverImageUrl
        }.distinct()
        if (imageUrls.isNotEmpty()) {
            Single
                .zip(imageUrls.map { coverImageStore.fetchCoverImage(it) }) { it.map { it.unsafeCast<File>() } }
                .subscribeBy { Log.debug("Fetched ${it.size} images") }
        }
    }

    /**
     * Each track gets this book's guid as its only album link, and its artist falls back to the
     * album-level artist when ifNotNullOrBlank gives null.
     */
    private fun generateMetadata(
        itemMetadata: List<ItemMetadata>,
        version: Int,
        title: String,
        artist: String,
        coverImageUrl: URL?,
        kind: Kind
    ): Pair<Album, List<Track>>? {
        val tracks = itemMetadata.map {
            Track(
                it.guid ?: return null.apply { Log.error { "No track GUID: $it" } },
                it.title.ifNotNullOrBlank(),
                it.artist.ifNotNullOrBlank() ?: artist,
                it.byteLength,
                it.duration,
                kind,
                version,
                it.coverImageUrl,
                setOf(guid),
                audioAsset = it.audioAsset
            )
        }
        // The album keeps its track guids in the same order as the items.
        return Album(guid, artist, title, kind, coverImageUrl, version, tracks.map { it.guid }) to tracks
    }

    /**
     * positionInBook is the list index, and isDownloaded is false when there is no library or no
     * known state for the track.
     */
    private fun generateTocEntries(tracks: List<Track>): List<TocEntry> = tracks.mapIndexed { idx, item ->
        TocEntry(
            duration = item.duration,
            title = item.title,
            artist = item.artist,
            positionInBook = idx,
            trackGuid = item.guid,
            coverImageFile = item.coverImageUrl?.let { coverImageStore.coverImageFile(it) },
            coverImageUrl = item.coverImageUrl,
            isDownloaded = getLibrary()?.trackStore?.state(item.guid)?.let { it == TrackState.Downloaded } ?: false
        )
    }

    /**
     * May be null; callers then treat track state as unknown.
     */
    private fun getLibrary(): AudiobookLibrary? =
        Provider.audiobookLibrary.get()

    /**
     * Returns null unless presentationState is PRESENTABLE, which needs stored tracks and a book
     * that has not been invalidated.
     */
    fun intentForPlayerActivity(
        context: Context,
        position: Position?,
        snapshotMetadata: Metadata? = null
    ): Intent? =
        if (presentationState === PresentationState.PRESENTABLE) {
            Intent(context, AudiobookPlayerActivity::class.java).apply {
                putExtra("guid", guid.toString())
                if (position != null) {
                    putExtra("audio_start_position_key", position)
                }
                if (snapshotMetadata != null) {
                    putExtra(
                        "metadata",
                        PlaybackMetadata.from(snapshotMetadata)
                    )
                }
            }
        } else {
            null
        }

    /**
     * A publish subject replays nothing, so subscribers only see events sent after they subscribe;
     * invalidate completes it.
     */
    private val eventPublisher = PublishSubject.create<Event>()
    val events: Observable<Event> = eventPublisher

    /**
     * Starts as zero out of the summed track byte lengths, then follows each Progress value from
     * the track store.
     */
    data class LoadingState(val totalBytesDownloaded: Long, val totalExpectedByteLength: Long)

    private var currentLoadingState: LoadingState? = null

    sealed class Event {
        object PresentationStateChanged : Event()
        object DiskStateChanged : Event()
        object LoadingStopped : Event()
        object LoadingSucceeded : Event()
        object LoadingStateChanged : Event()
        data class LoadingFailed(val error: Throwable) : Event()
    }

    /**
     * metadata is null for download-progress updates and set when updateMetadata publishes.
     */
    data class TocUpdate(val toc: Toc, val metadata: PlaybackMetadata?)

    private val _tocUpdate = PublishSubject.create<TocUpdate>()
    internal val tocUpdate: Observable<TocUpdate> = _tocUpdate

    /**
     * Clears the loading state before the three events, so listeners that read loadingState on any
     * of them see null.
     */
    private fun onDownloadError(e: Throwable) {
        Log.error("Failed", e)
        currentLoadingState = null
        postOnChangedDiskState()
        postOnChangedLoadingState()
        postOnFailedLoading(e)
    }

    private fun postOnChangedDiskState() {
        eventPublisher.onNext(Event.DiskStateChanged)
    }

    private fun postOnChangedLoadingState() {
        eventPublisher.onNext(Event.LoadingStateChanged)
    }

    private fun postOnChangedPresentationState() {
        eventPublisher.onNext(Event.PresentationStateChanged)
    }

    private fun postOnFailedLoading(error: Throwable) {
        eventPublisher.onNext(Event.LoadingFailed(error))
    }

    private fun postOnStoppedLoading() {
        eventPublisher.onNext(Event.LoadingStopped)
    }

    private fun postOnSucceededLoading() {
        eventPublisher.onNext(Event.LoadingSucceeded)
    }

    /**
     * Returns false when there are no tracks or no album; otherwise returns what
     * trackStore.downloadTracks reports.
     */
    private fun startOrContinueDownload(apiKey: String?): Boolean {
        if (tracks.isNotEmpty()) {
            val tracks = tracks
            val albumGuid = album?.guid ?: return false
            // Duplicate guids are dropped so each track is requested and tracked once.
            val trackGuids = tracks.map { it.guid }.distinct()

            val hasStartedDownload = trackStore.downloadTracks(albumGuid.toString(), trackGuids, apiKey)
            val progressObservable = trackStore.progress(trackGuids)
                .doFinally {
                    currentLoadingState = null
                    progressDisposable?.dispose()
                    progressDisposable = null
                }
            progressDisposable = progressObservable.subscribeBy(
                onNext = { result ->
                    when (result) {
                        // Noop
                        is DownloadProgress.Waiting -> {}
                        is DownloadProgress.TrackDownloaded -> updateStatesDueToDownloadProgress()
                        is DownloadProgress.AllTracksDownloaded -> {
                            currentLoadingState = null
                            postOnChangedDiskState()
                            postOnChangedLoadingState()
                            postOnSucceededLoading()
                        }
                        is DownloadProgress.DownloadFailed -> onDownloadError(result.error)
                        is DownloadProgress.Progress -> {
                            currentLoadingState = LoadingState(
                                result.bytesDownloaded,
                                result.bytesExpected
                            )
                            postOnChangedLoadingState()
                        }
                    }
                },
                onError = { exception -> onDownloadError(exception as Exception) }
            )
            // Set after subscribing; for tracks of 1000 and 2500 bytes this gives LoadingState(0,
            // 3500).
            currentLoadingState = LoadingState(0, tracks.sumOf { it.byteLength })
            postOnChangedLoadingState()
            return hasStartedDownload
        }
        return false
    }

    /**
     * Only invalidates a player that already exists for this book and has a current entry.
     */
    private fun stopPlayerIfNeeded() {
        val library = getLibrary() ?: return
        if (library.hasAudiobookPlayer(this)) {
            val player = library.audiobookPlayer(this)
            if (player.currentTocEntry != null) {
                player.invalidate()
            }
        }
    }

    /**
     * Updated as a side effect of each diskState read on a non-empty track list.
     */
    private var lastKnownDiskState = DiskState.CREATED

    private fun updateStatesDueToDownloadProgress() {
        // The left side is read before the diskState getter overwrites it, so this compares the
        // previous state with the new one and posts only on a change.
        if (lastKnownDiskState != diskState) {
            postOnChangedDiskState()
        }
        // Every downloaded track republishes a whole new Toc, with no playback metadata.
        _tocUpdate.onNext(TocUpdate(toc = generateToc(), null))
    }

    /**
     * Allowed only on a valid book with no live download whose tracks are partly on disk; cover
     * images are requested again before the download resumes.
     */
    fun continueDownload(apiKey: String?) {
        RAssert.assertFalse("Audiobook is invalid", isInvalidated) { return }
        RAssert.assertTrue("Download has not been started", progressDisposable == null) { return }
        RAssert.equals("Disk state is $diskState", DiskState.PARTIALLY_DOWNLOADED, diskState) { return }

        val album = album ?: run {
            Log.error("No album, download hasn't been started?")
            return
        }
        album.coverImageUrl?.let { coverImageStore.fetchCoverImage(it) }
        fetchTrackCoverImages(tracks)
        startOrContinueDownload(apiKey)
    }

    /**
     * Accepted only while the book is still CREATED (no tracks), valid and not downloading; it
     * returns false on any guard or when an item lacks a guid.
     */
    fun createMetadata(
        itemMetadata: List<ItemMetadata>,
        version: Int,
        title: String,
        artist: String,
        coverImageUrl: URL?,
        kind: Kind
    ): Boolean {
        RAssert.assertFalse("Audiobook is invalid", isInvalidated) { return false }
        RAssert.assertNull("Download has been started", progressDisposable) { return false }
        RAssert.equals("Audiobook is already created", DiskState.CREATED, diskState) { return false }

        val (album, tracks) = generateMetadata(
            itemMetadata,
            version,
            title,
            artist,
            coverImageUrl,
            kind
        ) ?: run {
            Log.error { "Could not generate metadata." }
            return false
        }

        // The values returned by the store replace the generated ones, so the fields match what
        // was saved.
        this.album = trackStore.setAlbum(album)
        this.tracks = trackStore.setTracks(tracks)

        if (coverImageUrl != null) {
            val coverImageObservable = coverImageStore.fetchCoverImage(coverImageUrl)
            // The presentation change is posted whether the cover fetch succeeds or fails.
            coverImageObservable.subscribe { _, error ->
                postOnChangedPresentationState()
                if (error != null) {
                    Log.error(error)
                }
            }
        }

        fetchTrackCoverImages(this.tracks)
        return true
    }

    /**
     * Requires an album; check throws IllegalStateException when album is null. The built Toc is
     * also kept in latestToc.
     */
    internal fun generateToc(): Toc {
        val album = album
        check(album != null)
        val entries = generateTocEntries(tracks)
        val toc = Toc(
            guid.toString(),
            album.coverImageUrl?.let { coverImageStore.coverImageFile(it) },
            album.coverImageUrl,
            AudiobookInfo(
                title = album.title,
                author = album.artist,
                isMusic = album.kind == Kind.MUSIC
            ),
            entries
        )
        latestToc = toc
        return toc
    }

    internal val kind: Kind?
        get() = album?.kind

    enum class PresentationState {
        UNPRESENTABLE, PRESENTABLE
    }

    /**
     * Null after invalidation and whenever no download is running or it has ended.
     */
    val loadingState: LoadingState?
        get() {
            RAssert.assertFalse("Audiobook is invalid", isInvalidated) { return null }
            return currentLoadingState
        }

    val presentationState: PresentationState
        get() {
            RAssert.assertFalse("Audiobook is invalid", isInvalidated) { return PresentationState.UNPRESENTABLE }
            return if (tracks.isNotEmpty()) {
                PresentationState.PRESENTABLE
            } else {
                PresentationState.UNPRESENTABLE
            }
        }

    enum class DiskState {
        CREATED,
        UNDOWNLOADED,
        PARTIALLY_DOWNLOADED,
        DOWNLOADED
    }

    /**
     * All tracks downloaded gives DOWNLOADED, some gives PARTIALLY_DOWNLOADED and none gives
     * UNDOWNLOADED; with 3 tracks and 1 downloaded the result is PARTIALLY_DOWNLOADED. With no
     * library every state is null, so a non-empty book reads as UNDOWNLOADED.
     */
    val diskState: DiskState
        get() {
            return if (tracks.isNotEmpty()) {
                when {
                    tracks.all { trackStateOf(it) is TrackState.Downloaded } -> {
                        DiskState.DOWNLOADED
                    }
                    tracks.any { trackStateOf(it) is TrackState.Downloaded } -> {
                        DiskState.PARTIALLY_DOWNLOADED
                    }
                    else -> {
                        DiskState.UNDOWNLOADED
                    }
                }.apply { lastKnownDiskState = this }
            } else {
                DiskState.CREATED
            }
        }

    private fun trackStateOf(track: Track) = getLibrary()?.trackStore?.state(track.guid)

    val version: Int?
        get() = album?.archiveVersion

    /**
     * Completes both streams and cancels the album download in the library's track store.
     */
    internal fun invalidate() {
        isInvalidated = true
        _tocUpdate.onComplete()
        eventPublisher.onComplete()
        getLibrary()?.trackStore?.cancelAlbumDownload(guid)
    }

    fun isValid(): Boolean = !isInvalidated && tracks.isNotEmpty()

    /**
     * Must not run on the main thread; a Toc is built only when at least one track is on disk.
     */
    internal fun loadState() {
        Assertions.assertNotMainThread()
        when (diskState) {
            DiskState.DOWNLOADED,
            DiskState.PARTIALLY_DOWNLOADED -> {
                latestToc = generateToc()
            }
            else -> {
                // noop
            }
        }
    }

    /**
     * With no cached Toc, a fileIndex of 0 or a fileIndex past the last entry, the offset is 0 and
     * positionInFile is used as it is; a CREATED book has no playback.
     */
    fun playbackInfoAtPosition(position: Position): PositionPlaybackInfo {
        return when (diskState) {
            DiskState.DOWNLOADED,
            DiskState.PARTIALLY_DOWNLOADED,
            DiskState.UNDOWNLOADED -> {
                val toc = latestToc
                val durationUntilPositionMilliseconds = if (position.fileIndex > 0 && toc != null &&
                    position.fileIndex < toc.entries.size
                ) {
                    // Adds up the durations of the entries before the current file, times 1000, as
                    // an offset. For example, fileIndex 2 with entry durations 60 and 120 gives
                    // (60 + 120) * 1000 = 180000, which is added to positionInFile.
                    toc.entries.take(position.fileIndex)
                        .sumOf { it.duration * 1000 }
                } else {
                    0
                }
                PositionPlaybackAvailable(position.positionInFile + durationUntilPositionMilliseconds)
            }
            DiskState.CREATED -> PositionPlaybackNotAvailable
        }
    }

    /**
     * Requires an album, so createMetadata must run first; the started flag from
     * startOrContinueDownload is not passed on.
     */
    fun startDownload(apiKey: String?) {
        if (album == null) {
            RAssert.fail("Download is supposed to be started")
            return
        }
        startOrContinueDownload(apiKey)
    }

    /**
     * Requires a live download; disposing the subscription also runs its doFinally, which clears
     * the same fields. Listeners get LoadingStateChanged and then LoadingStopped.
     */
    fun stopLoading(stopPlayer: Boolean) {
        RAssert.assertFalse("Audiobook is invalid", isInvalidated) { return }
        RAssert.assertNotNull("Download has been started", progressDisposable) { return }

        getLibrary()?.trackStore?.cancelAlbumDownload(guid)
        progressDisposable?.dispose()
        progressDisposable = null
        currentLoadingState = null
        if (stopPlayer) {
            stopPlayerIfNeeded()
        }
        postOnChangedLoadingState()
        postOnStoppedLoading()
    }

    /**
     * Unlike createMetadata there is no disk-state or download guard, so stored tracks can be
     * replaced at any point while the book is valid.
     */
    fun updateMetadata(
        itemMetadata: List<ItemMetadata>,
        version: Int,
        title: String,
        artist: String,
        coverImageUrl: URL?,
        kind: Kind,
        sourceMetadata: Metadata
    ): Boolean {
        RAssert.assertFalse("Audiobook is invalid", isInvalidated) { return false }
        val (album, tracks) = generateMetadata(
            itemMetadata,
            version,
            title,
            artist,
            coverImageUrl,
            kind
        ) ?: run {
            Log.error { "Could not generate metadata." }
            return false
        }
        val obsoleteTrackGuids = itemMetadata.mapNotNull { it.guid }
        val modifiedTrackGuids = this.tracks.map { it.guid }
        // Deletes current tracks absent from the incoming items: with current guids a, b, c and
        // incoming b, c, d only a is deleted.
        val toDelete = modifiedTrackGuids.filterNot { obsoleteTrackGuids.contains(it) }
        trackStore.delete(guid, toDelete)

        this.album = trackStore.setAlbum(album)
        this.tracks = trackStore.setTracks(tracks)

        fetchTrackCoverImages(this.tracks)
        val toc = generateToc()
        // Unlike download progress updates, this one carries playback metadata from the source.
        _tocUpdate.onNext(TocUpdate(toc, PlaybackMetadata.from(sourceMetadata)))
        return true
    }

    /**
     * Acts only on podcast series; the list comparison is order-sensitive, so the same episodes in
     * a new order also cause an update.
     */
    fun updateTracksFromMetadata(metadata: Metadata) {
        if (metadata !is PodcastSeriesMetadata) return
        val previousTrackIds = tracks.map { it.guid }
        val updatedEpisodeIds = metadata.episodes.map { it.guid }
        if (previousTrackIds != updatedEpisodeIds) {
            Log.debug { "Track ids differ, updating metadata." }
            val downloadInfo = DownloadInfo.fromPodcastSeries(metadata) ?: return
            // A missing audio asset on any episode ends the whole update, because this return
            // leaves updateTracksFromMetadata.
            val updatedTracks = downloadInfo.audio?.items?.map {
                ItemMetadata(
                    title = it.title,
                    artist = it.artist,
                    guid = it.guid,
                    coverImageUrl = downloadInfo.audioCoverUrl,
                    audioAsset = it.audioAsset ?: run {
                        Log.error("Missing audio asset for '${it.guid}', bailing out.")
                        return
                    }
                )
            } ?: run {
                Log.error("No audio items in generated download info.")
                return
            }
            updateMetadata(
                updatedTracks,
                1,
                downloadInfo.title,
                downloadInfo.author ?: album?.artist ?: "",
                metadata.coverUrl,
                downloadInfo.trackStoreKind,
                metadata
            )
        } else {
            Log.debug { "No changes detected in metadata." }
        }
    }
}
