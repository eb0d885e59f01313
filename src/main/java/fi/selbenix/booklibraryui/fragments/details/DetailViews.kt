package fi.selbenix.booklibraryui.fragments.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookDetailItemBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.booklibraryui.fragments.PlaylistFragment
import fi.selbenix.booklibraryui.fragments.isAnythingDownloading
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.ratings.Rating
import fi.selbenix.booklibraryui.ratings.RatingsSummary
import fi.selbenix.common.Guid
import java.text.DateFormat
import java.util.Locale

/** How the details table of a details page is laid out: two details a row, or one. */
enum class DetailListMode {
    DOUBLE,
    SINGLE
}

/** The texts of a details page. */
data class DetailViewStrings(
    val mainTitle: String,
    val subTitle: String?,
    val description: String?,
    val review: String?,
    val articleId: String?
)

/**
 * Opens the page of [metadata] in the current tab: a playlist's page, a podcast episode's details
 * (with its series) or a book's details.
 */
fun openDetailFragment(metadata: Metadata) {
    val fragment = when {
        metadata is PlaylistResponse -> PlaylistFragment.create(metadata)
        metadata is PodcastEpisode && metadata.seriesGuid != null ->
            BookDetailsFragment.createPodcastDetailsFragment(metadata.seriesGuid!!, metadata.guid)
        else -> BookDetailsFragment.createBookDetailsFragment(metadata.guid, metadata.kind)
    }
    openFragmentInCurrentBookLibraryTab(fragment)
}

/** Whether [metadata] comes in the form [type]. */
fun isBookTypeAvailable(type: BookType, metadata: Metadata): Boolean {
    if (metadata is SharedBookMetadata) {
        return type in metadata.bookTypes
    }
    return when (type) {
        BookType.AUDIOBOOK -> metadata.hasAudio
        BookType.EPUB -> metadata.hasEpub
        BookType.EDITION -> metadata.hasEdition
    }
}

/**
 * The book actions button of the page's action bar: shown for a book (not for a track), [onClick]
 * on a tap. Null when the action bar has no such button.
 */
fun configureBookActionsButton(view: View, viewMode: BookDetailsFragment.ViewMode, onClick: () -> Unit): View? {
    val button = view.findViewById<View>(R.id.booklibraryui_action_bar_book_actions_button) ?: return null
    if (viewMode == BookDetailsFragment.ViewMode.BOOK) {
        button.visibility = View.VISIBLE
        button.setOnClickListener { onClick() }
    } else {
        button.visibility = View.GONE
        button.setOnClickListener(null)
    }
    return button
}

/**
 * The titles and texts of a details page: a book's title and author, description and review; a
 * track's title and its album's title; a podcast episode's title and series.
 */
fun detailViewStrings(viewMode: BookDetailsFragment.ViewMode, metadata: Metadata, secondaryGuid: Guid?): DetailViewStrings {
    if (viewMode == BookDetailsFragment.ViewMode.TRACK && secondaryGuid != null) {
        val track = (metadata as? BookMetadata)?.audioItem(secondaryGuid)
            ?: Provider.appContentProvider.get()?.albumTrack(secondaryGuid)?.audioItem
        return DetailViewStrings(
            track?.title ?: metadata.title,
            listOfNotNull(track?.author ?: metadata.authorOrArtist, metadata.title).joinToString(" · "),
            null,
            null,
            null
        )
    }
    if (metadata is PodcastEpisode) {
        return DetailViewStrings(metadata.title, metadata.seriesTitle ?: metadata.author, metadata.description, null, null)
    }
    val shared = metadata as? SharedBookMetadata
    return DetailViewStrings(
        metadata.title,
        metadata.authorOrArtist,
        metadata.description ?: shared?.extraMetadata?.description,
        shared?.bookReviewDescription,
        shared?.articleId
    )
}

/** Fills this view group with the details of [metadata] (publisher, year, language, pages, narrator...), as rows of [mode]. */
fun ViewGroup.populateDetails(metadata: Metadata, secondaryGuid: Guid?, mode: DetailListMode) {
    removeAllViews()
    val details = ArrayList<Pair<String, String>>()
    fun add(title: String, value: Any?) {
        val text = value?.toString()
        if (!text.isNullOrBlank()) {
            details.add(title to text)
        }
    }
    val book = metadata as? BookMetadata
    val extra = (metadata as? SharedBookMetadata)?.extraMetadata
    add("Author", metadata.authorOrArtist)
    add("Publisher", book?.publisherName)
    add("Published", extra?.publishedYear ?: metadata.publicationDate?.let { DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(it) })
    add("Category", extra?.category)
    add("Language", extra?.language)
    add("Pages", extra?.pageCount)
    add("Narrator", extra?.audiobookNarrator)
    val duration = secondaryGuid?.let { book?.audioItem(it)?.duration } ?: metadata.audioDuration
    add("Length", duration?.let { if (it >= 3600) "${it / 3600} h ${it % 3600 / 60} min" else "${(it + 59) / 60} min" })
    add("Translation", extra?.translation)
    add("Audiobook ISBN", extra?.audiobookIsbn)

    val inflater = LayoutInflater.from(context)
    val perRow = if (mode == DetailListMode.DOUBLE) 2 else 1
    details.chunked(perRow).forEach { rowDetails ->
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        rowDetails.forEach { (title, value) ->
            val item = BooklibraryuiBookDetailItemBinding.inflate(inflater, row, false)
            item.booklibraryuiBookDetailItemTitle.text = title
            item.booklibraryuiBookDetailItemValue.text = value
            row.addView(item.root)
        }
        addView(row, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    visibility = if (details.isEmpty()) View.GONE else View.VISIBLE
}

/** The rate button of the details header: shown with [show], its label the user's own rating when there is one. */
fun BooklibraryuiDetailCoverHeaderBinding.updateRateButton(show: Boolean, rating: Rating?, onClick: () -> Unit) {
    booklibraryuiDetailSecondaryRateButton.visibility = if (show) View.VISIBLE else View.GONE
    booklibraryuiDetailSecondaryRateButtonLabel.text = rating?.userRating?.let { "★".repeat(it) } ?: "Rate"
    booklibraryuiDetailSecondaryRateButton.setOnClickListener { onClick() }
}

/** The review count under the details header: the average and count of ratings, hidden without ratings. */
fun BooklibraryuiDetailCoverHeaderBinding.updateReviewCount(summary: RatingsSummary?) {
    if (summary == null || summary.count <= 0) {
        bookDetailsReviewCount.visibility = View.GONE
        return
    }
    bookDetailsReviewCount.visibility = View.VISIBLE
    bookDetailsReviewCount.text = String.format(Locale.getDefault(), "★ %.1f (%d)", summary.average, summary.count)
}

/** Shows the secondary progress of the details header while a form of the book is being downloaded. */
class DownloadProgressTracker {
    fun updateDownloadProgress(headerBinding: BooklibraryuiDetailCoverHeaderBinding, metadata: Metadata, entries: Map<Guid, BookLibraryEntry>) {
        val downloading = metadata.hasAnyDownloads && entries.values.any { it.isAnythingDownloading() }
        headerBinding.booklibraryuiDetailSecondaryProgress.visibility = if (downloading) View.VISIBLE else View.GONE
    }
}
