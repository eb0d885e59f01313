/*
 * Fills a container with one inflated row per music track and keeps the title of the playing track
 * in bold. populateSongs() rebuilds all rows from BookMetadata and stores each row by track Guid
 * in rows. onPlaybackStateChanged() uses that map to restyle rows without inflating them again.
 * Taps push track Guids into two PublishSubjects, which callers see only as Observables.
 */
package fi.selbenix.booklibraryui.controllers

import android.content.res.Resources
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBinding
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * The song list of an album's details page: a row per track with its cover, title, artist and
 * length; the track being played is in bold. A tap on a cover plays the track ([didClickCover]),
 * a tap elsewhere opens the track's details ([didClickItem]).
 */
class DetailSongListController : PlayerEventListener {
    /**
     * The subjects stay private, so only the row listeners can emit.
     */
    private val coverClicks = PublishSubject.create<Guid>()
    private val itemClicks = PublishSubject.create<Guid>()
    val didClickCover: Observable<Guid> = coverClicks
    val didClickItem: Observable<Guid> = itemClicks

    /**
     * The rows of the current song list, by track Guid; rebuilt on each populateSongs call.
     */
    private val rows = HashMap<Guid, BooklibraryuiDetailMusicItemBinding>()

    internal fun populateSongs(
        container: ViewGroup,
        metadata: BookMetadata,
        dimensions: IntSize,
        resources: Resources,
        inflater: LayoutInflater,
        player: AudiobookPlayer?,
        coverInfoProvider: CoverInfoProvider?
    ) {
        // Clearing the views and the map together keeps rows in step with the container, so
        // playback updates never restyle rows that are gone.
        container.removeAllViews()
        rows.clear()
        // Tracks without a Guid are dropped, since rows, clicks and the playing state are all
        // keyed by it; non-music metadata gives no tracks, and the container is hidden.
        val tracks = if (metadata.isMusic) metadata.audioItems.orEmpty().filter { it.guid != null } else emptyList()
        if (tracks.isEmpty()) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE
        val coverSize = resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_music_cover_size)
        // Only a player that is playing marks a row; a paused player leaves every title normal.
        val playingGuid = player?.takeIf { it.isPlaying }?.currentTocEntry?.guid
        for (track in tracks) {
            val guid = track.guid ?: continue
            val row = BooklibraryuiDetailMusicItemBinding.inflate(inflater, container, true)
            rows[guid] = row
            row.booklibraryuiDetailMusicItemTitle.text = track.title ?: metadata.title
            row.booklibraryuiDetailMusicItemArtist.text = track.author ?: metadata.authorOrArtist.orEmpty()
            // The duration is treated as seconds; for example, 125 is shown as 2:05.
            row.booklibraryuiDetailMusicItemDuration.text = track.duration?.let { "%d:%02d".format(it / 60, it % 60) }.orEmpty()
            val cover = coverInfoProvider?.coverInfoForTrack(guid)
            // A track's own cover URL takes precedence over the album cover. The height keeps the
            // aspect ratio of dimensions: width 300, height 450 and coverSize 100 give 150. A zero
            // width falls back to a square.
            Provider.coverImageLoading.get()?.loadCover(
                cover?.url ?: metadata.coverUrl,
                row.booklibraryuiDetailMusicItemCover,
                coverSize,
                if (dimensions.width > 0) coverSize * dimensions.height / dimensions.width else coverSize,
                cover?.fallbackDrawable
            )
            row.booklibraryuiDetailMusicItemCover.setOnClickListener { coverClicks.onNext(guid) }
            row.root.setOnClickListener { itemClicks.onNext(guid) }
            setPlaying(row, guid == playingGuid)
        }
    }

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        // Any state other than PLAYING clears the bold from every row.
        val playingGuid = if (state == PlayerEventListener.State.PLAYING) audiobookPlayer.currentTocEntry?.guid else null
        rows.forEach { (guid, row) -> setPlaying(row, guid == playingGuid) }
    }

    private fun setPlaying(row: BooklibraryuiDetailMusicItemBinding, playing: Boolean) {
        row.booklibraryuiDetailMusicItemTitle.setTypeface(null, if (playing) Typeface.BOLD else Typeface.NORMAL)
    }
}
