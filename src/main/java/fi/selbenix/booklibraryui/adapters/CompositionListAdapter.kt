/*
 * Renders a composition screen as a RecyclerView list built from the items of a
 * CompositionViewModel, where each item's type ordinal serves as its view type. getItemViewType
 * hands out that ordinal, onCreateViewHolder maps it back to a binding and a
 * CompositionListViewHolder subclass, and onBindViewHolder fills the holder in two passes: shared
 * text, color, title and nested book list setup for the six types that use the composition item
 * binding, then content specific to the type. After both passes it picks the description's bottom
 * padding from the visibilities that resulted. Colors come either from a fixed
 * CompositionViewConfiguration that alternates by row parity, or from each item's own color with
 * colorProvider fallbacks. Taps are routed to the Listener, and assigning viewModel rebinds the
 * whole list.
 */
package fi.selbenix.booklibraryui.adapters

import android.content.res.Resources
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookCoverOverlayHandler
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookListItemHelper
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.FeaturedHeaderViewUpdater
import fi.selbenix.booklibraryui.LinkListItemHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.DrawableProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCompositionListItemBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFeaturedLogoHeaderBinding
import fi.selbenix.booklibraryui.library.existingLibraryEntries
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.ratings.RatingViewHelper
import fi.selbenix.booklibraryui.setBookListItemButtonStates
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModel
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.extensions.setTintColorFromInt
import fi.selbenix.common.ui.ScaledImageUrlProvider

/**
 * Passing a viewConfiguration switches every item row to the alternating palette and stops
 * per-item colors from being computed. featuredHeaderViewUpdater is only consulted for HEADER rows
 * and may be absent.
 */
class CompositionListAdapter(
    private val layoutInflater: LayoutInflater,
    private val listener: Listener,
    private val bookListItemWidthCalculator: BookListItemWidthCalculator,
    private val viewConfiguration: CompositionViewConfiguration? = null,
    private val featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = null,
) : RecyclerView.Adapter<CompositionListViewHolder>() {

    /**
     * Called from click handlers set up during binding. onBookListSelected comes from LINK rows
     * with the book list title first and the link title second. onPodcastSelected comes from
     * PODCAST rows with the guids of the item's book list, or null. onBookSelected comes from
     * featured books, inline books and the nested horizontal book lists.
     */
    interface Listener {
        fun onBookListSelected(bookListTitle: String, title: String)
        fun onPodcastSelected(title: String, bookList: List<Guid>?, podcastId: Guid?)
        fun onBookSelected(book: Metadata)
    }

    /**
     * These resource values are read once from the inflater's context when the adapter is
     * constructed. This separator flag is only honoured on the viewConfiguration path; the
     * per-item color path always hides the separator.
     */
    private val showListSeparator =
        layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_show_list_separator_in_composition)
    /**
     * Only FEATURE rows use this flag, to switch the cover wrapper between round and square.
     */
    private val isFeatureImageRound =
        layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_composition_list_item_round_feature_image)
    /**
     * Only takes effect together with a non-null per-item color, so it has no effect whenever a
     * viewConfiguration is supplied.
     */
    private val showGradientForFeatureItem =
        layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_composition_list_feature_item_gradient)
    /**
     * Read only in setItemColor, so the tint choice it enables never applies on the
     * viewConfiguration path.
     */
    private val useTextColorForBookItemIcons =
        layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_composition_book_item_icons_should_use_text_color)
    /**
     * Every cover and scaled image request in this adapter uses this width. FEATURE_BOOK covers
     * derive their height from it through the cover's aspect ratio.
     */
    private val coverImageWidth =
        layoutInflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_small)
    private val coverImageHeight =
        layoutInflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_height_small)
    /**
     * Passed as showIcons when the button states of a featured book are set.
     */
    private val showBookIcons =
        layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_show_book_icons)
    /**
     * The colors read from this provider with !! must be non-null whenever the per-item color path
     * or the FEATURE gradient reaches them, otherwise binding throws.
     */
    private val colorProvider = Provider.colorProvider
    private val ratingsProvider = Provider.ratingsProvider
    private val bookLibrary = Provider.bookLibrary
    /**
     * Held as a wrapper and unwrapped with get() on each read of blurredCoverEnabled, so its
     * current value is used at bind time.
     */
    private val bookLibraryController = Provider.bookLibraryController
    /**
     * A single helper is shared by all INLINE_BOOK rows. Its selection goes straight to the
     * listener and skips the debug log in onBookSelected.
     */
    private val bookListItemHelper = BookListItemHelper(
        layoutInflater.context,
        bookListItemWidthCalculator,
        BookCoverOverlayProvider.Type.CATEGORY_LIST_ITEM,
        null,
        selectionListener = { book -> listener.onBookSelected(book) },
    )
    /**
     * Binds LINK rows into the category list item layout, using the category list icon provider.
     */
    private val linkListItemHelper = LinkListItemHelper(layoutInflater.context, Provider.categoryListIconProvider)

    /**
     * Resolved on every access. When the factory is missing at creation time, an INLINE_BOOK view
     * holder cannot be built.
     */
    private val bindingOverrideAdapterFactory
        get() = Provider.bindingOverrideAdapterFactory.get()

    /**
     * Precedence: the controller's uiConfiguration value first, then the resource flag, then true.
     * It is evaluated on every FEATURE_BOOK bind, so a configuration change takes effect on the
     * next bind.
     */
    private val blurredCoverEnabled
        get() = bookLibraryController
            .get()
            ?.uiConfiguration
            ?.showBlurredDetailBackground
            ?: layoutInflater.context
                ?.resources
                ?.getBoolean(R.bool.booklibraryui_blurred_background_cover_enabled)
            ?: true

    /**
     * Only assigning this property triggers a refresh. A null model yields zero items and the view
     * type INVALID_TYPE.
     */
    var viewModel: CompositionViewModel? = null
        set(viewModel) {
            field = viewModel
            notifyDataSetChanged()
        }

    /**
     * Resolved on each access. Binding stops early when it is null.
     */
    private val coverImageLoading
        get() = Provider.coverImageLoading.get()

    /**
     * Like coverImageLoading, resolved per access. A null value makes onBindViewHolder return
     * before touching the holder.
     */
    private val coverInfoProvider
        get() = Provider.coverInfoProvider.get()

    /**
     * Binds a row in order: shared item configuration, then the content for its type, then the
     * padding adjustment. Every branch sets visibilities, backgrounds and click listeners
     * explicitly, because holders are recycled between item types that share the same binding.
     */
    override fun onBindViewHolder(viewHolder: CompositionListViewHolder, position: Int) {
        // A missing model or item leaves the holder as it was. A position outside items throws
        // from get.
        val compositionItem = viewModel?.items?.get(position) ?: return

        // These early returns apply to every type, including HEADER, LINK and INLINE_BOOK, which
        // do not use either provider.
        val coverInfoProvider = coverInfoProvider ?: return
        val coverImageLoading = coverImageLoading ?: return

        val context = layoutInflater.context
        val resources = context.resources
        // Each item's own color is derived only when no fixed configuration exists. It feeds
        // setItemColor and the FEATURE gradient; when it is null, colorProvider defaults are used
        // instead.
        val color = if (viewConfiguration == null) compositionItem.color(context) else null

        // First pass: the listed types are exactly those onCreateViewHolder builds as Item
        // holders, so the cast holds. The when covers every enum value, so a new type has to be
        // added to both passes and to onCreateViewHolder.
        when (compositionItem.type) {
            CompositionViewModel.Item.Type.FEATURE_BOOK,
            CompositionViewModel.Item.Type.FEATURE,
            CompositionViewModel.Item.Type.LIST,
            CompositionViewModel.Item.Type.PODCAST,
            CompositionViewModel.Item.Type.TITLE,
            CompositionViewModel.Item.Type.EXTERNAL_LINK -> {
                val viewHolderItem = viewHolder as CompositionListViewHolder.Item
                // This has to run before the type-specific pass. It sets the titles, colors and
                // nested book list and hides the feature gradient, and the FEATURE branch may then
                // re-show the gradient and repaint the backgrounds as transparent.
                setBaseItemViewConfigurations(viewHolderItem.binding, compositionItem, color, position)
            }
            CompositionViewModel.Item.Type.HEADER -> {}
            CompositionViewModel.Item.Type.LINK -> {}
            CompositionViewModel.Item.Type.INLINE_BOOK -> {}
        }

        // Second pass, in which each type sets its own visibilities, images and click handling.
        when (compositionItem.type) {
            CompositionViewModel.Item.Type.HEADER -> {
                val headerViewHolder = viewHolder as CompositionListViewHolder.Header
                featuredHeaderViewUpdater?.updateView(headerViewHolder.binding.root)
            }
            // FEATURE_BOOK shows the embedded book list item with the book's title and author in
            // place of the cover wrapper. The item must carry a book, because !! throws otherwise.
            CompositionViewModel.Item.Type.FEATURE_BOOK -> {
                val viewHolderItem = viewHolder as CompositionListViewHolder.Item

                val bookListItem =
                    viewHolderItem.binding.root.findViewById<View>(R.id.compositionListItemBook)
                viewHolderItem.binding.compositionListItemDescriptionContainer.visibility =
                    View.VISIBLE
                bookListItem.visibility = View.VISIBLE
                viewHolderItem.binding.compositionListItemCoverWrapper.visibility = View.GONE
                viewHolderItem.binding.compositionListItemExtraInfo.visibility = View.GONE
                val book = compositionItem.book!!
                // Selection is attached to the top container and forwarded through onBookSelected,
                // while the embedded item below is made non-clickable.
                viewHolderItem.binding.compositionListItemTopContainer.setOnClickListener {
                    onBookSelected(book)
                }

                bookListItem.layoutParams.width = coverImageWidth
                bookListItem.isClickable = false
                val bookListTitleContainer =
                    bookListItem.findViewById<View>(R.id.bookListTitleContainer)
                val cover = bookListItem.findViewById<ImageView>(R.id.bookListItemCover)

                bookListTitleContainer.visibility = View.GONE
                // Cover height follows the cover's aspect ratio at a fixed width. For example, a
                // width of 300 px and a cover of 600×900 give a scale of 0.5 and a height of 450
                // px.
                val coverSize = coverInfoProvider.coverInfoForMetadata(book)
                cover.layoutParams.width = coverImageWidth
                val scale = coverImageWidth.toFloat() / coverSize.width
                cover.layoutParams.height = (coverSize.height * scale).toInt()

                viewHolderItem.binding.booklibraryuiCompositionListItemBookTitle.visibility =
                    View.VISIBLE
                viewHolderItem.binding.booklibraryuiCompositionListItemBookTitle.text = book.title

                viewHolderItem.binding.booklibraryuiCompositionListItemBookAuthor.visibility =
                    View.VISIBLE
                viewHolderItem.binding.booklibraryuiCompositionListItemBookAuthor.text =
                    book.authorOrArtist

                // Loads the cover at the size just written into its layout params. The blurred
                // background below reuses the same URL and size.
                coverImageLoading.loadCover(
                    coverSize.url,
                    cover,
                    cover.layoutParams.width,
                    cover.layoutParams.height,
                )

                // Both branches set visibility and background, so a recycled holder never keeps a
                // blurred cover from an earlier bind.
                if (blurredCoverEnabled) {
                    coverImageLoading.loadBlurredCover(
                        context,
                        coverSize.url,
                        viewHolderItem.binding.compositionBlurredCover,
                        cover.layoutParams.width,
                        cover.layoutParams.height,
                    )
                    viewHolderItem.binding.compositionBlurredCover.visibility = View.VISIBLE
                    viewHolderItem.binding.compositionCoverGradient.visibility = View.VISIBLE
                    viewHolderItem.binding.compositionCoverGradient.background =
                        DrawableProvider.detailCoverBackgroundGradient
                } else {
                    viewHolderItem.binding.compositionBlurredCover.visibility = View.GONE
                    viewHolderItem.binding.compositionCoverGradient.visibility = View.GONE
                    viewHolderItem.binding.compositionCoverGradient.background = null
                }

                // Library entries for this book decide the button states shown on the embedded
                // item.
                val bookStates = existingLibraryEntries(bookLibrary.get(), compositionItem.book)
                setBookListItemButtonStates(
                    compositionItem.book,
                    bookStates,
                    viewHolderItem.binding.root,
                    showIcons = showBookIcons,
                )

                // Clears any root click listener a recycled PODCAST or EXTERNAL_LINK row may have
                // left, so only the top container reacts.
                viewHolderItem.binding.root.setOnClickListener(null)

                // The overlay uses the featured book overlay type. The rating views are looked up
                // inside the embedded book item.
                BookCoverOverlayHandler.updateCoverOverlay(
                    compositionItem.book,
                    bookListItem.findViewById(R.id.booklibrary_book_cover_overlay),
                    BookCoverOverlayProvider.Type.FEATURED_BOOK,
                )
                RatingViewHelper.setImagesAndResourcesIfNeeded(
                    ratingsProvider,
                    compositionItem.book,
                    RatingViewHelper.Type.COMPOSITION,
                    bookListItem.findViewById(R.id.booklibraryuiBookListItemRatingContainer),
                    bookListItem.findViewById(R.id.booklibraryuiBookListItemRatingLabel),
                    bookListItem.findViewById(R.id.booklibraryuiBookListItemRatingIcon),
                )
            }
            // FEATURE shows a scaled image with the description and hides both the embedded book
            // item and the extra info line.
            CompositionViewModel.Item.Type.FEATURE -> {
                val viewHolderItem = viewHolder as CompositionListViewHolder.Item

                val bookListItem =
                    viewHolderItem.binding.root.findViewById<View>(R.id.compositionListItemBook)
                viewHolderItem.binding.compositionListItemDescriptionContainer.visibility =
                    View.VISIBLE
                bookListItem.visibility = View.GONE
                viewHolderItem.binding.compositionListItemCoverWrapper.visibility = View.VISIBLE
                viewHolderItem.binding.compositionListItemExtraInfo.visibility = View.GONE

                // The image URL is requested at coverImageWidth, in the same way as the PODCAST
                // and EXTERNAL_LINK rows.
                val imageUrl = ScaledImageUrlProvider.scaledImageUrl(
                    compositionItem.imageUrl.toString(),
                    requestedWidth = coverImageWidth,
                    requestedHeight = 0,
                    scale = 1,
                )

                if (isFeatureImageRound) {
                    // A radius of half the width with an equal height makes the cover round
                    viewHolderItem.binding.compositionListItemCoverWrapper.radius = coverImageWidth / 2f
                    viewHolderItem.binding.compositionListItemCoverWrapper.layoutParams.height = coverImageWidth
                } else {
                    // Resets the shape explicitly, because a recycled holder may still carry the
                    // round radius and fixed height.
                    viewHolderItem.binding.compositionListItemCoverWrapper.radius = 0f
                    viewHolderItem.binding.compositionListItemCoverWrapper.layoutParams.height =
                        ViewGroup.LayoutParams.WRAP_CONTENT
                }
                coverImageLoading.loadImage(imageUrl, coverImageWidth, viewHolderItem.binding.compositionListItemCover)

                // FEATURE rows are not clickable themselves. Only a nested book list, if present,
                // reacts to taps.
                viewHolderItem.binding.root.setOnClickListener(null)

                // The gradient needs both the resource flag and a per-item color. The containers
                // painted by setItemColor are made transparent so the gradient view behind them
                // shows through.
                if (showGradientForFeatureItem && color != null) {
                    viewHolderItem.binding.compositionListItemTopContainer.setBackgroundColor(Color.TRANSPARENT)
                    viewHolderItem.binding.compositionListItemBookListTitleContainer
                        .setBackgroundColor(Color.TRANSPARENT)
                    viewHolderItem.binding.compositionListItemBookList.setBackgroundColor(Color.TRANSPARENT)

                    viewHolderItem.binding.booklibraryuiCompositionFeatureGradient.visibility = View.VISIBLE
                    val compositionListFeatureItemGradient = DrawableProvider.compositionListFeatureItemGradient
                    // mutate() keeps the setColors call below from changing other drawables that
                    // share this drawable's constant state.
                    compositionListFeatureItemGradient.mutate()
                    // The gradient runs from the item color at index 0 to the main background
                    // color at index 1. The main background color must be set, because it is read
                    // with !!.
                    val colorsGradient = IntArray(2)
                    for (i in 0 until colorsGradient.size) {
                        colorsGradient[i] = when (i) {
                            0 -> color
                            1 -> colorProvider.mainBackgroundColor!!
                            else -> Color.RED
                        }
                    }
                    compositionListFeatureItemGradient.setColors(colorsGradient)
                    viewHolderItem.binding.booklibraryuiCompositionFeatureGradient.background =
                        compositionListFeatureItemGradient
                }
            }
            // PODCAST rows show a cover image and an episode count. setBookListVisibility always
            // hides the nested list for this type.
            CompositionViewModel.Item.Type.PODCAST -> {
                val viewHolderItem = viewHolder as CompositionListViewHolder.Item

                val bookListItem =
                    viewHolderItem.binding.root.findViewById<View>(R.id.compositionListItemBook)
                viewHolderItem.binding.compositionListItemDescriptionContainer.visibility =
                    View.VISIBLE
                bookListItem.visibility = View.GONE
                viewHolderItem.binding.compositionListItemCoverWrapper.visibility = View.VISIBLE
                // A null book list counts as zero episodes. For example, three entries select the
                // plural string for 3 and format 3 into it, while zero hides the line.
                val items = compositionItem.bookList?.size ?: 0
                if (items > 0) {
                    viewHolderItem.binding.compositionListItemExtraInfo.visibility = View.VISIBLE
                    viewHolderItem.binding.compositionListItemExtraInfo.text = resources.getQuantityString(
                        R.plurals.booklibraryui_podcast_episode_count,
                        items,
                        items,
                    )
                } else {
                    viewHolderItem.binding.compositionListItemExtraInfo.visibility = View.GONE
                }

                val imageUrl = ScaledImageUrlProvider.scaledImageUrl(
                    compositionItem.imageUrl.toString(),
                    requestedWidth = coverImageWidth,
                    requestedHeight = 0,
                    scale = 1,
                )

                coverImageLoading.loadImage(imageUrl, coverImageWidth, viewHolderItem.binding.compositionListItemCover)

                // The click does nothing when the item has no title. Otherwise it passes the guids
                // of the book list, or null when there is none.
                viewHolderItem.binding.root.setOnClickListener {
                    val podcastTitle = compositionItem.title ?: return@setOnClickListener
                    listener.onPodcastSelected(
                        podcastTitle,
                        compositionItem.bookList?.map { it.guid },
                        compositionItem.podcastId,
                    )
                }

                // An overlay is only applied when the item carries a book, and it targets the
                // overlay view inside the embedded book item.
                compositionItem.book?.let {
                    BookCoverOverlayHandler.updateCoverOverlay(
                        it,
                        bookListItem.findViewById(R.id.booklibrary_book_cover_overlay),
                        BookCoverOverlayProvider.Type.FEATURED_PODCAST,
                    )
                }
            }
            // EXTERNAL_LINK rows show an image, and their extra info line is always visible to
            // hold the link text.
            CompositionViewModel.Item.Type.EXTERNAL_LINK -> {
                val viewHolderItem = viewHolder as CompositionListViewHolder.Item

                val bookListItem =
                    viewHolderItem.binding.root.findViewById<View>(R.id.compositionListItemBook)
                viewHolderItem.binding.compositionListItemDescriptionContainer.visibility =
                    View.VISIBLE
                bookListItem.visibility = View.GONE
                viewHolderItem.binding.compositionListItemCoverWrapper.visibility = View.VISIBLE
                viewHolderItem.binding.compositionListItemExtraInfo.visibility = View.VISIBLE

                val imageUrl = ScaledImageUrlProvider.scaledImageUrl(
                    compositionItem.imageUrl.toString(),
                    requestedWidth = coverImageWidth,
                    requestedHeight = 0,
                    scale = 1,
                )

                // Square corners and a wrapped height are reset, because the holder may come from
                // a round FEATURE row.
                viewHolderItem.binding.compositionListItemCoverWrapper.radius = 0f
                viewHolderItem.binding.compositionListItemCoverWrapper.layoutParams.height =
                    ViewGroup.LayoutParams.WRAP_CONTENT

                coverImageLoading.loadImage(imageUrl, coverImageWidth, viewHolderItem.binding.compositionListItemCover)

                // The URL is read when the tap happens. A null linkUrl makes the tap do nothing.
                viewHolderItem.binding.root.setOnClickListener {
                    val compositionLinkUrl = compositionItem.linkUrl
                    compositionLinkUrl?.let { urlString ->
                        CommonIntentLauncher.openUrl(urlString, context)
                    }
                }
                // When ifNotNullOrBlank yields null, the fallback resource string is shown
                // instead.
                viewHolderItem.binding.compositionListItemExtraInfo.text =
                    compositionItem.linkText.ifNotNullOrBlank() ?: resources.getString(R.string.booklibraryui_composition_link_fallback)
            }
            // LINK rows use the category list binding. Null titles become empty strings before
            // they reach the helper and the listener.
            CompositionViewModel.Item.Type.LINK -> {
                val viewHolderItem = viewHolder as CompositionListViewHolder.Link
                val title = compositionItem.title ?: ""
                // Only the entry at inline list position 0 gets a top divider. A null position
                // maps to -1 and so gets none.
                val isFirst = (compositionItem.inlineListPosition ?: -1) == 0
                val bookListTitle = compositionItem.bookListTitle ?: ""
                linkListItemHelper.updateView(
                    context,
                    viewHolderItem.binding,
                    showTopDivider = isFirst,
                    addTopDividerTopMargin = true,
                    showDivider = true,
                    showPlaceholderIcon = false,
                    linkTitle = title,
                    categoryName = compositionItem.linkIcon,
                ) {
                    listener.onBookListSelected(
                        bookListTitle,
                        title,
                    )
                }
            }
            // INLINE_BOOK rows without a book return early and are left unchanged.
            CompositionViewModel.Item.Type.INLINE_BOOK -> {
                val viewHolderItem = viewHolder as CompositionListViewHolder.InlineBook
                val book = compositionItem.book ?: return
                bookListItemHelper.updateView(viewHolderItem.binding, book)
            }
            // TITLE and LIST rows show only the title and nested list set in the first pass. The
            // description and extra info are hidden, and any root listener left over from reuse is
            // cleared.
            CompositionViewModel.Item.Type.TITLE, CompositionViewModel.Item.Type.LIST -> {
                val viewHolderItem = viewHolder as CompositionListViewHolder.Item
                viewHolderItem.binding.compositionListItemDescriptionContainer.visibility =
                    View.GONE
                viewHolderItem.binding.compositionListItemExtraInfo.visibility = View.GONE
                viewHolderItem.binding.root.setOnClickListener(null)
            }
        }

        // Must come after both passes, because the padding depends on the final visibility of the
        // book list and the description.
        adjustLayoutsAfterBind(viewHolder, resources)
    }

    /**
     * viewType is the ordinal that getItemViewType returned and must be a valid index into
     * entries, otherwise the lookup throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompositionListViewHolder {
        return when (CompositionViewModel.Item.Type.entries[viewType]) {
            CompositionViewModel.Item.Type.HEADER -> {
                val binding = BooklibraryuiFeaturedLogoHeaderBinding.inflate(layoutInflater, parent, false)
                CompositionListViewHolder.Header(binding)
            }
            // These six types share one inflated layout, and each bind reconfigures it fully.
            CompositionViewModel.Item.Type.FEATURE_BOOK,
            CompositionViewModel.Item.Type.FEATURE,
            CompositionViewModel.Item.Type.LIST,
            CompositionViewModel.Item.Type.PODCAST,
            CompositionViewModel.Item.Type.TITLE,
            CompositionViewModel.Item.Type.EXTERNAL_LINK,
            -> {
                val binding = BooklibraryuiCompositionListItemBinding.inflate(layoutInflater, parent, false)
                CompositionListViewHolder.Item(binding)
            }
            CompositionViewModel.Item.Type.LINK -> {
                val binding = BooklibraryuiCategoryListItemBinding.inflate(layoutInflater, parent, false)
                CompositionListViewHolder.Link(binding)
            }
            CompositionViewModel.Item.Type.INLINE_BOOK -> {
                // INLINE_BOOK layouts come only from the override factory. Creation throws
                // IllegalStateException when no factory or binding is available.
                val binding = bindingOverrideAdapterFactory?.bookListItemBinding(layoutInflater, parent)
                    ?: throw IllegalStateException("Binding is not available")
                CompositionListViewHolder.InlineBook(binding)
            }
        }
    }

    /**
     * Only Item holders are adjusted. Left, top and right padding are kept, and only the bottom
     * padding is replaced.
     */
    private fun adjustLayoutsAfterBind(viewHolder: CompositionListViewHolder, resources: Resources) {
        if (viewHolder is CompositionListViewHolder.Item) {
            val hasBookList = viewHolder.binding.compositionListItemBookList.visibility == View.VISIBLE
            val hasDescription = viewHolder.binding.compositionListItemDescriptionContainer.visibility == View.VISIBLE
            // For example, a LIST row with a book list but with its description hidden takes the
            // plain bottom padding.
            if (hasBookList && hasDescription) {
                // Use the list-specific bottom padding when a book list follows the description
                viewHolder.binding.compositionListItemDescriptionContainer.setPadding(
                    viewHolder.binding.compositionListItemDescriptionContainer.paddingLeft,
                    viewHolder.binding.compositionListItemDescriptionContainer.paddingTop,
                    viewHolder.binding.compositionListItemDescriptionContainer.paddingRight,
                    resources.getDimensionPixelSize(R.dimen.booklibraryui_composition_item_description_bottom_padding_list),
                )
            } else {
                viewHolder.binding.compositionListItemDescriptionContainer.setPadding(
                    viewHolder.binding.compositionListItemDescriptionContainer.paddingLeft,
                    viewHolder.binding.compositionListItemDescriptionContainer.paddingTop,
                    viewHolder.binding.compositionListItemDescriptionContainer.paddingRight,
                    resources.getDimensionPixelSize(R.dimen.booklibraryui_composition_item_description_bottom_padding),
                )
            }
        }
    }

    /**
     * Used by the featured book's top container and by nested book lists. It logs the guid at
     * debug level and then forwards the book.
     */
    private fun onBookSelected(book: Metadata) {
        Log.debug { book.guid.toString() }
        listener.onBookSelected(book)
    }

    /**
     * Applies the setup shared by all six Item types: description text, colors from one of two
     * paths, a hidden feature gradient, and the titles.
     */
    private fun setBaseItemViewConfigurations(
        binding: BooklibraryuiCompositionListItemBinding,
        item: CompositionViewModel.Item,
        color: Int?,
        position: Int,
    ) {
        binding.compositionListItemDescriptionText.text = item.description

        val bookListItem = binding.root.findViewById<View>(R.id.compositionListItemBook)
        if (viewConfiguration != null) {
            setColorConfiguration(position, binding, this, item, viewConfiguration)
        } else {
            setItemColor(binding, this, item, bookListItem, color, item.textColor(binding.root.context))
        }

        binding.booklibraryuiCompositionFeatureGradient.visibility = View.GONE

        setItemTitleTextAndVisibility(item, binding)
    }

    /**
     * Row colors alternate by adapter position: positions 0 and 2 use the main colors, and 1 and 3
     * use the alternate ones. Parity counts every row, headers and links included. The adapter
     * argument is always this adapter.
     */
    private fun setColorConfiguration(
        position: Int,
        binding: BooklibraryuiCompositionListItemBinding,
        adapter: CompositionListAdapter,
        item: CompositionViewModel.Item,
        configuration: CompositionViewConfiguration,
    ) {
        val isEvenItem = position % 2 == 0
        val textColor = if (isEvenItem) configuration.mainTextColor else configuration.alternateTextColor
        val backgroundColor = if (isEvenItem) configuration.mainBackgroundColor else configuration.alternateBackgroundColor
        binding.root.setBackgroundColor(backgroundColor)
        binding.compositionListItemBookListTitle.setTextColor(textColor)
        binding.compositionListItemDescriptionText.setTextColor(textColor)
        binding.compositionListItemTitle.setTextColor(textColor)
        binding.booklibraryuiCompositionListItemBookAuthor.setTextColor(textColor)
        binding.booklibraryuiCompositionListItemBookTitle.setTextColor(textColor)
        binding.compositionListItemTitleSmall.setTextColor(textColor)

        // Only on this path can the title separator become visible.
        adapter.setListItemTitleSeparatorVisibility(item, binding)

        // Nested book lists on this path get no icon tint.
        adapter.setBookListVisibility(item, binding, bookItemIconTint = null)
    }

    /**
     * Hides the nested list for PODCAST items and for a null book list. A non-null but empty list
     * still counts as visible. Each bind creates a new BookListAdapter and LinearLayoutManager,
     * replacing the ones a recycled holder had.
     */
    private fun setBookListVisibility(
        item: CompositionViewModel.Item,
        binding: BooklibraryuiCompositionListItemBinding,
        bookItemIconTint: Int?,
    ) {
        if (item.type == CompositionViewModel.Item.Type.PODCAST || item.bookList == null) {
            binding.compositionListItemBookList.visibility = View.GONE
        } else {
            binding.compositionListItemBookList.visibility = View.VISIBLE
            // The width calculator measures the nested RecyclerView as a horizontal list.
            // Selections go through onBookSelected, so they are logged as well.
            val bookListAdapter = BookListAdapter(
                layoutInflater,
                BookListItemWidthCalculator(binding.compositionListItemBookList, BookListAdapter.ListType.HORIZONTAL),
                BookCoverOverlayProvider.Type.FEATURED_BOOK_LIST_ITEM,
                iconAndTextColor = bookItemIconTint,
                shouldCalculateMaxHeightForUnifiedCoverContainerHeight = layoutInflater.context.resources
                    .getBoolean(R.bool.booklibraryui_use_horizontal_book_list_unified_cover_container_height),
                selectionListener = { book -> onBookSelected(book) },
            )
            bookListAdapter.setBooks(item.bookList)
            binding.compositionListItemBookList.run {
                layoutManager = LinearLayoutManager(layoutInflater.context, RecyclerView.HORIZONTAL, false)
                adapter = bookListAdapter
            }
        }
    }

    /**
     * Picks text colors in three cases. When both the item color and the text color exist, the
     * text color is used. When only the item color exists, colorProvider's composition colors are
     * used, and those must be non-null. When there is no item color, the default text color is
     * used.
     */
    private fun setItemColor(
        binding: BooklibraryuiCompositionListItemBinding,
        adapter: CompositionListAdapter,
        item: CompositionViewModel.Item,
        bookListItem: View,
        color: Int?,
        textColor: Int?,
    ) {
        if (color != null && textColor != null) {
            binding.compositionListItemBookListTitle.setTextColor(textColor)
            binding.compositionListItemDescriptionText.setTextColor(textColor)
            binding.compositionListItemTitle.setTextColor(textColor)
            binding.booklibraryuiCompositionListItemBookAuthor.setTextColor(textColor)
            binding.booklibraryuiCompositionListItemBookTitle.setTextColor(textColor)
            binding.compositionListItemTitleSmall.setTextColor(textColor)
        } else if (color != null) {
            binding
                .compositionListItemBookListTitle
                .setTextColor(adapter.colorProvider.compositionItemTitleColor!!)
            binding
                .compositionListItemDescriptionText
                .setTextColor(adapter.colorProvider.compositionItemDescriptionColor!!)
            binding
                .compositionListItemTitle
                .setTextColor(adapter.colorProvider.compositionItemTitleColor!!)
            binding
                .booklibraryuiCompositionListItemBookAuthor
                .setTextColor(adapter.colorProvider.compositionItemBookAuthorColor!!)
            binding
                .booklibraryuiCompositionListItemBookTitle
                .setTextColor(adapter.colorProvider.compositionItemBookTitleColor!!)
            binding
                .compositionListItemTitleSmall
                .setTextColor(adapter.colorProvider.compositionItemTitleSmallColor!!)
        } else {
            val defaultTextColor = adapter.colorProvider.compositionItemDefaultTextColor
            binding.compositionListItemBookListTitle.setTextColor(defaultTextColor)
            binding.compositionListItemDescriptionText.setTextColor(defaultTextColor)
            binding.compositionListItemTitle.setTextColor(defaultTextColor)
            binding.booklibraryuiCompositionListItemBookAuthor.setTextColor(defaultTextColor)
            binding.booklibraryuiCompositionListItemBookTitle.setTextColor(defaultTextColor)
            binding.compositionListItemTitleSmall.setTextColor(defaultTextColor)
        }
        // The background is the item color when present, otherwise the main background color, and
        // it is applied to all three containers.
        val bgColor = color ?: adapter.colorProvider.mainBackgroundColor
        binding.compositionListItemTopContainer.setBackgroundColor(bgColor)
        binding.compositionListItemBookListTitleContainer.setBackgroundColor(bgColor)
        binding.compositionListItemBookList.setBackgroundColor(bgColor)

        // The separator is always hidden on this path; only setColorConfiguration can show it.
        binding.compositionListItemTitleSeparator.visibility = View.GONE

        // When enabled, the icon tint is the item text color, falling back to smallIconTint. It is
        // applied to the four buttons of the embedded book item and passed to the nested list.
        if (adapter.useTextColorForBookItemIcons) {
            val iconTint = textColor ?: adapter.colorProvider.smallIconTint
            bookListItem.findViewById<ImageView>(R.id.bookListReadButton).setTintColorFromInt(iconTint)
            bookListItem.findViewById<ImageView>(R.id.bookListReadDiskButton).setTintColorFromInt(iconTint)
            bookListItem.findViewById<ImageView>(R.id.bookListListenButton).setTintColorFromInt(iconTint)
            bookListItem.findViewById<ImageView>(R.id.bookListListenDiskButton).setTintColorFromInt(iconTint)
            adapter.setBookListVisibility(item, binding, iconTint)
        } else {
            adapter.setBookListVisibility(item, binding, bookItemIconTint = null)
        }
    }

    /**
     * LIST rows show their book list title in its own container and hide the main title. Other
     * types show either a small title above the book list title, or the item title alone, and they
     * hide the book list title container.
     */
    private fun setItemTitleTextAndVisibility(
        item: CompositionViewModel.Item,
        binding: BooklibraryuiCompositionListItemBinding,
    ) {
        // Replaces only the top margin, keeping the other three.
        fun setTopMargin(params: LinearLayout.LayoutParams, margin: Int) {
            params.setMargins(params.leftMargin, margin, params.rightMargin, params.bottomMargin)
        }

        // Assumes the title sits in a LinearLayout. The params are changed in place on every bind.
        val params = binding.compositionListItemTitle.layoutParams as LinearLayout.LayoutParams
        val context = binding.root.context
        if (item.type == CompositionViewModel.Item.Type.LIST) {
            binding.compositionListItemTitle.visibility = View.GONE
            binding.compositionListItemBookListTitle.text = item.bookListTitle
            binding.compositionListItemBookListTitleContainer.visibility =
                visibilityForString(item.bookListTitle)

            val topMargin = context.resources.getDimension(
                R.dimen.booklibraryui_composition_item_title_top_margin,
            ).toInt()
            setTopMargin(params, topMargin)
        } else {
            // With no configuration, both titles are allowed. Setting the flag to false forces the
            // single-title layout even when the item has both.
            val showBothTitles = viewConfiguration?.shouldShowItemTitleAndBookListTitle ?: true
            if (item.hasBothTitles && showBothTitles) {
                binding.compositionListItemTitleSmall.text = item.title
                binding.compositionListItemTitleSmall.visibility = visibilityForString(item.title)

                binding.compositionListItemTitle.text = item.bookListTitle
                binding.compositionListItemTitle.visibility = visibilityForString(item.bookListTitle)

                // Zero top margin applies when the small title sits above the main title.
                // Single-title layouts use the dimension resource instead.
                setTopMargin(params, 0)
            } else {
                binding.compositionListItemTitleSmall.visibility = View.GONE

                binding.compositionListItemTitle.text = item.title
                binding.compositionListItemTitle.visibility = visibilityForString(item.title)

                val topMargin = context.resources.getDimension(
                    R.dimen.booklibraryui_composition_item_title_top_margin,
                ).toInt()
                setTopMargin(params, topMargin)
            }

            // Book list title container hidden for every non-LIST type, so reused LIST holders
            // don't keep it.
            binding.compositionListItemBookListTitleContainer.visibility = View.GONE
        }
    }

    /**
     * Called only from setColorConfiguration.
     */
    private fun setListItemTitleSeparatorVisibility(
        item: CompositionViewModel.Item,
        binding: BooklibraryuiCompositionListItemBinding,
    ) {
        // Podcast items never get a title separator
        if (showListSeparator && item.type != CompositionViewModel.Item.Type.PODCAST) {
            binding.compositionListItemTitleSeparator.visibility = View.VISIBLE
        } else {
            binding.compositionListItemTitleSeparator.visibility = View.GONE
        }
    }

    /**
     * A null, empty or whitespace-only string gives GONE. For example, " " hides the view.
     */
    private fun visibilityForString(bookListTitle: String?): Int {
        return if (bookListTitle.isNullOrBlank()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Zero rows while no view model is set.
     */
    override fun getItemCount(): Int {
        return viewModel?.items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Ties view types to enum order, which onCreateViewHolder reverses through entries.
        // INVALID_TYPE is returned when the model or item is missing.
        return viewModel?.items?.get(position)?.type?.ordinal ?: RecyclerView.INVALID_TYPE
    }

    /**
     * A fixed palette that alternates between main and alternate colors by row parity. Supplying
     * it disables per-item colors and the FEATURE gradient.
     */
    data class CompositionViewConfiguration(
        val mainTextColor: Int,
        val mainBackgroundColor: Int,
        val alternateTextColor: Int,
        val alternateBackgroundColor: Int,
        val shouldShowItemTitleAndBookListTitle: Boolean,
    )
}
