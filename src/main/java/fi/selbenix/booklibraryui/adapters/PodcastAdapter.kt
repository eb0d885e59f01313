/*
 * Shows one podcast series as a list: a header row for the series, then one row per episode, all
 * read from the PodcastViewModel that was last given to setViewModel. Rows read the view model
 * only when they are bound, so a new or cleared view model shows up as rows get rebound. Taps on a
 * row or on its cover become PodcastListEvent values on a subject, and callers subscribe to them
 * through listener.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiPodcastEpisodeItemBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiPodcastHeaderItemBinding
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.viewmodel.PodcastViewModel
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/** What the user did on the podcast page: tapped an episode's cover (play it) or the episode (its details). */
sealed class PodcastListEvent {
    /**
     * Carries the whole episode, so the receiver can start playback without looking the episode up
     * again.
     */
    data class ItemCoverClicked(val episode: PodcastEpisode) : PodcastListEvent()

    /**
     * Carries only the episode's guid.
     */
    data class ItemClicked(val episodeGuid: Guid) : PodcastListEvent()
}

/** The podcast page: the series header, then its episodes (played ones dimmed, the current one bold). */
class PodcastAdapter(private val inflater: LayoutInflater) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private class HeaderHolder(val binding: BooklibraryuiPodcastHeaderItemBinding) : RecyclerView.ViewHolder(binding.root)

    private class EpisodeHolder(val binding: BooklibraryuiPodcastEpisodeItemBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * This is a PublishSubject, so subscribers get only the taps made after they subscribe.
     */
    private val events = PublishSubject.create<PodcastListEvent>()
    /**
     * The subject is exposed as an Observable, so outside code can subscribe but cannot push
     * events.
     */
    val listener: Observable<PodcastListEvent> = events

    private var viewModel: PodcastViewModel? = null

    fun setViewModel(viewModel: PodcastViewModel?) {
        this.viewModel = viewModel
    }

    /**
     * The header adds one row to the episodes. For example, 3 episodes give 4 rows, and no view
     * model gives 0 rows.
     */
    override fun getItemCount(): Int = viewModel?.let { it.episodes.size + 1 } ?: 0

    /**
     * View types 0 (header) and 1 (episode) must match the branches of onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 0) {
            HeaderHolder(BooklibraryuiPodcastHeaderItemBinding.inflate(inflater, parent, false))
        } else {
            EpisodeHolder(BooklibraryuiPodcastEpisodeItemBinding.inflate(inflater, parent, false))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // If the view model has been cleared, the holder keeps whatever it showed before.
        val viewModel = viewModel ?: return
        val coverImageLoading = Provider.coverImageLoading.get()
        // This is the episode cover's size in pixels; the header cover is drawn at three times it.
        val size = inflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_music_cover_size)
        when (holder) {
            is HeaderHolder -> with(holder.binding) {
                coverImageLoading?.loadCover(viewModel.coverUrl, booklibraryuiPodcastHeaderCover, size * 3, size * 3)
                booklibraryuiPodcastHeaderTitle.text = viewModel.title
                booklibraryuiPodcastHeaderDescription.text = viewModel.description.orEmpty()
                booklibraryuiPodcastHeaderDescription.visibility = if (viewModel.description.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            is EpisodeHolder -> with(holder.binding) {
                // The header takes position 0, so position 1 maps to episodes[0].
                val item = viewModel.episodes[position - 1]
                val episode = item.episode
                // An episode without its own cover shows the series cover.
                coverImageLoading?.loadCover(episode.coverUrl ?: viewModel.coverUrl, booklibraryuiPodcastEpisodeCover, size, size)
                booklibraryuiPodcastEpisodeTitle.text = episode.title
                booklibraryuiPodcastEpisodeTitle.setTypeface(null, if (item.isCurrent) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
                // Treats the duration as seconds and rounds it up to whole minutes. For example,
                // 61 gives (61 + 59) / 60 = 2 min and 60 gives 1 min. A null duration leaves the
                // text empty.
                booklibraryuiPodcastEpisodeInfo.text = episode.audioDuration?.let { "${(it + 59) / 60} min" }.orEmpty()
                // Only a played episode that is not the current one is dimmed; the current episode
                // stays fully opaque even if it is played.
                root.alpha = if (item.isPlayed && !item.isCurrent) 0.5f else 1f
                // Listeners are set again on every bind, so a recycled row reports the episode it
                // shows now.
                booklibraryuiPodcastEpisodeCover.setOnClickListener { events.onNext(PodcastListEvent.ItemCoverClicked(episode)) }
                root.setOnClickListener { events.onNext(PodcastListEvent.ItemClicked(episode.guid)) }
            }
        }
    }
}
