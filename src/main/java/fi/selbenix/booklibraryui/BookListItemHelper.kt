/*
 * Binds one Metadata item into a list item view through updateView. It first sizes the cover from
 * the calculator's item width and the cover's own dimensions, then loads the image at that size.
 * It then fills the title and author and hands the buttons, selection, clicks, tint, cover
 * overlay, progress badge and rating to other helpers. Resource sizes and flags are read once in
 * the constructor, while data sources are read through get() on every update. unifiedMaxItemHeight
 * is mutable state set from outside, and it changes both how horizontal portrait covers are scaled
 * and how tall the positioning container is.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.view.View
import android.view.ViewGroup

import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.binding.adapters.BookListItemBindingOverrideAdapter
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.library.existingLibraryEntries
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.library.isAnyCompleted
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.ratings.RatingViewHelper
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.setTintColorFromInt
import fi.selbenix.common.promise.ProviderSingleWrapper

/**
 * listType is passed only to the cover overlay, while list orientation is always read from
 * itemWidthCalculator.listType. selectionListener receives the bound metadata on click, unless a
 * deleteDelegate is in delete mode.
 */
class BookListItemHelper(
    context: Context,
    private val itemWidthCalculator: BookListItemWidthCalculator,
    private val listType: BookCoverOverlayProvider.Type,
    private val deleteDelegate: BookListAdapter.DeleteDelegate? = null,
    private val progressOverlayEnabled: Boolean = false,
    private val selectionListener: (metadata: Metadata) -> Unit
) {
    private val coverImageHeightBig = context.resources.getDimensionPixelSize(
        R.dimen.booklibraryui_book_list_item_height_big
    )

    private val coverImageHeightSmall = context.resources.getDimensionPixelSize(
        R.dimen.booklibraryui_book_list_item_height_small
    )

    /**
     * When true, portrait covers get a fixed height instead of one that keeps their aspect ratio.
     */
    private val fillCoverImages = context.resources.getBoolean(
        R.bool.booklibraryui_fill_book_list_cover_images
    )

    // Shared cover container height for the list items, when known.
    var unifiedMaxItemHeight : Int? = null

    /**
     * Vertical lists never use a unified container height, whatever the resource flag says.
     */
    private val useUnifiedCoverContainerHeight = if (itemWidthCalculator.listType == BookListAdapter.ListType.HORIZONTAL) {
        context.resources.getBoolean(
            R.bool.booklibraryui_use_horizontal_book_list_unified_cover_container_height
        )
    } else {
        false
    }
    private val showBookIcons = context.resources.getBoolean(R.bool.booklibraryui_show_book_icons)

    /**
     * Fallback height for the positioning container when unifiedMaxItemHeight is null.
     */
    private val defaultMaxCoverImageHeight = when (itemWidthCalculator.listType) {
        BookListAdapter.ListType.VERTICAL -> coverImageHeightBig
        else -> coverImageHeightSmall
    }

    /**
     * The loader is fetched on each bind, so a null result just skips image loading for that item.
     */
    private fun getCoverImageLoading(): CoverImageLoading? = Provider.coverImageLoading.get()
    private val ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>> = Provider.ratingsProvider
    private val readBooksListStore = Provider.readBooksListStore
    private val coverInfoProvider = Provider.coverInfoProvider
    private val bookLibrary = Provider.bookLibrary

    /**
     * Null when the overlay is disabled, which turns the progress update in updateView into a
     * no-op.
     */
    private val bookProgressOverlay = if (progressOverlayEnabled) BookProgressOverlay() else null

    /**
     * Fits the cover to exactly width and keeps its aspect ratio, e.g. width 300 and a 400x200
     * cover gives factor 0.75 and height 150.
     */
    private fun setWideCoverParams(width: Int, coverInfo: CoverInfo, layoutParams: ViewGroup.LayoutParams) {
        val scaleFactor = width.toFloat() / coverInfo.width
        layoutParams.width = width
        layoutParams.height = (coverInfo.height * scaleFactor).toInt()
    }

    fun updateView(
        binding: BookListItemBindingOverrideAdapter,
        metadata: Metadata,
        marker: PositionMarker? = null,
        position: Position? = null,
        tintColor: Int? = null
    ) {
        // This is a var because the horizontal branch may narrow it to the cover's scaled width,
        // and that value is what loadCover receives.
        var itemWidth = itemWidthCalculator.itemWidth

        // Update book list item cover image's layout params to match with cover image's dimensions.
        val coverInfo = coverInfoProvider.get()?.coverInfoForMetadata(metadata) ?: CoverInfo.empty
        val bookListItemCoverLayoutParams = binding.bookListItemCover.layoutParams
        // The root takes the calculator's width before any narrowing, so a narrowed horizontal
        // cover sits inside a root of the full width.
        binding.root.layoutParams.width = itemWidth

        val itemHeight: Int

        when (itemWidthCalculator.listType) {
            BookListAdapter.ListType.VERTICAL -> {
                // Only strictly taller covers take the portrait path, so square covers are sized
                // like wide ones.
                if (coverInfo.height > coverInfo.width) {
                    bookListItemCoverLayoutParams.height =
                        if (fillCoverImages) {
                            coverImageHeightBig
                        } else {
                            // For example, itemWidth 300 and a 200x300 cover give factor 1.5 and
                            // height 450, and the layout width is left as it was.
                            val scaleFactor = itemWidth.toFloat() / coverInfo.width
                            (coverInfo.height * scaleFactor).toInt()
                        }
                } else {
                    setWideCoverParams(itemWidth, coverInfo, bookListItemCoverLayoutParams)
                }

                // The image loader is asked for exactly the height just written to the layout
                // params.
                itemHeight = bookListItemCoverLayoutParams.height
            }
            else -> {
                if (coverInfo.height > coverInfo.width) {
                    // Once a unified height is known, portrait covers are scaled to the full item
                    // width like wide ones, and the container height below bounds the slot.
                    if (unifiedMaxItemHeight != null) {
                        val scaleFactor = itemWidth.toFloat() / coverInfo.width
                        bookListItemCoverLayoutParams.width = itemWidth
                        bookListItemCoverLayoutParams.height = (coverInfo.height * scaleFactor).toInt()
                    } else {
                        if (!fillCoverImages) {
                            // For example, a small height of 240 and a 200x400 cover give factor
                            // 0.6, so the item narrows to width 120.
                            val scaleFactor = coverImageHeightSmall.toFloat() / coverInfo.height
                            itemWidth = (coverInfo.width * scaleFactor).toInt()
                        }

                        bookListItemCoverLayoutParams.width = itemWidth
                        bookListItemCoverLayoutParams.height = coverImageHeightSmall
                    }
                } else {
                    setWideCoverParams(itemWidth, coverInfo, bookListItemCoverLayoutParams)
                }

                // Both dimensions are read back from the layout params so loadCover uses whatever
                // the chosen branch set.
                itemWidth = bookListItemCoverLayoutParams.width
                itemHeight = bookListItemCoverLayoutParams.height
            }
        }

        getCoverImageLoading()?.run {
            loadCover(
                coverInfo.url,
                binding.bookListItemCover,
                width = itemWidth,
                height = itemHeight,
                fallbackDrawable = coverInfo.fallbackDrawable
            )
        }

        binding.bookListItemTitle.text = metadata.title
        // Podcast episodes show their series title in the author slot.
        binding.bookListItemAuthor.text = if (metadata is PodcastEpisode) metadata.seriesTitle else metadata.authorOrArtist

        setBookListItemButtonStates(
            metadata,
            existingLibraryEntries(bookLibrary.get(), metadata),
            binding.root,
            showBookIcons
        )

        // The overlay is hidden when there is no delegate or the guid is not selected.
        binding.booklibraryuiBookListItemCoverSelectedOverlay.visibility =
            if (deleteDelegate?.isItemSelected(metadata.guid) == true) View.VISIBLE else View.GONE

        // In delete mode a tap toggles selection by guid; otherwise, or with no delegate, it opens
        // the item through selectionListener.
        binding.root.setOnClickListener {
            deleteDelegate?.let { delegate ->
                if (delegate.isInDeleteMode()) {
                    delegate.onDidSelectItem(metadata.guid)
                } else {
                    selectionListener.invoke(metadata)
                }
            } ?: selectionListener.invoke(metadata)
        }

        // A long press is handled only when a delegate exists, and returning true consumes the
        // event.
        deleteDelegate?.let { delegate ->
            binding.root.setOnLongClickListener {
                delegate.onDidLongPressItem(metadata.guid)
                true
            }
        }

        if (useUnifiedCoverContainerHeight) {
            val coverPositioningContainerLayoutParams =
                binding.booklibraryuiBookListItemCoverPositioningContainer.layoutParams
            // The container height is the shared unified height if it is set, otherwise the
            // orientation's default cover height.
            coverPositioningContainerLayoutParams.height = unifiedMaxItemHeight ?: defaultMaxCoverImageHeight
        }

        // Tints four button icons and both text views; a null tint leaves their colors as they
        // are.
        tintColor?.let {
            binding.bookListReadButton.setTintColorFromInt(tintColor)
            binding.bookListReadDiskButton.setTintColorFromInt(tintColor)
            binding.bookListListenButton.setTintColorFromInt(tintColor)
            binding.bookListListenDiskButton.setTintColorFromInt(tintColor)
            binding.bookListItemTitle.setTextColor(tintColor)
            binding.bookListItemAuthor.setTextColor(tintColor)
        }

        BookCoverOverlayHandler.updateCoverOverlay(
            metadata,
            binding.booklibraryBookCoverOverlay.root,
            listType
        )

        // Completion counts if any of the item's guids is in the read books store.
        bookProgressOverlay?.update(
            binding.booklibraryuiProgressOverlay.root,
            binding.booklibraryuiProgressOverlay.booklibraryuiProgressOverlayText,
            marker,
            position,
            isAnyCompleted(readBooksListStore.get()?.value, metadata.guids()),
            metadata.isMusic
        )

        RatingViewHelper.setImagesAndResourcesIfNeeded(
            ratingsProvider,
            metadata,
            RatingViewHelper.Type.LIST_ITEM,
            binding.booklibraryuiBookListItemRatingContainer,
            binding.booklibraryuiBookListItemRatingLabel,
            binding.booklibraryuiBookListItemRatingIcon
        )
    }
}
