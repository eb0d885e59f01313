/*
 * Turns a NewsFeed into RecyclerView rows of headers, articles, row breakers and banner ads.
 * setContentWithResponse stores the feed, preloads its banner ads and has the layouter flatten its
 * items into listItems. getItemViewType, getItemCount and binding all read that list, so until it
 * has been called the list is empty. getItemViewType hands RecyclerView a ViewType ordinal,
 * onCreateViewHolder inflates and pads a holder for that type, and onBindViewHolder dispatches on
 * the holder class. Article binding picks a NewsListCellStyle from the parent's width in dp, fills
 * text, image and labels, then applies typography, spacing, no-access indicators, orientation and
 * background, in that order.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.percentlayout.widget.PercentRelativeLayout
import androidx.recyclerview.widget.RecyclerView

import com.timesunion.newsapp.R

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.LineHeightMode
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.layouts.NewsListColumnLayouter
import fi.selbenix.maggio.library.news.layouts.isFullWidthCellViewType
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellStyleFactory
import fi.selbenix.maggio.library.ui.view.styles.CustomTypefaceSpan
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

/**
 * Adapter for displaying news articles.
 */
class NewsListAdapter(
    private val context: Context,
    private val cellStyleFactory: NewsListCellStyleFactory,
    private val onClickListener: (NewsArticle) -> Unit,
    private val layouter: NewsListColumnLayouter,
    private val newsFeedFrontImageLoaderFactory: NewsFeedFrontImageLoaderFactory,
    private val frontSectionBannerAdViewProvider: FrontSectionBannerAdViewProvider,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Sizes the topSpacing frame above an article cell. A first-row cell whose style asks for
     * custom padding gets firstRowPaddingTop converted from dp. A first-row SMALL cell gets the
     * list vertical spacing, and any other SMALL or SMALL_GROUP_ITEM cell gets 0. Everything else
     * gets the default cell top spacing. If the layout has no top spacing frame, nothing changes.
     */
    private fun setTopMargin(
        holder: NewsGridArticleItemViewHolder,
        cellStyle: NewsListCellStyle,
        cellLayoutStyle: NewsListCellLayoutStyle,
        cellViewType: ViewType,
        position: Int,
    ) {
        val isFirstRow = isFirstRow(position, cellViewType)

        // The custom first-row padding wins over the layout-style rules below, so a first-row
        // SMALL cell with that flag never gets the list vertical spacing.
        if (isFirstRow && cellStyle.needsToUseCustomTopPaddingOnFirstRow) {
            val params = holder.topSpacing?.layoutParams
            params?.height = Helpers.convertDpToPixels(context, cellStyle.firstRowPaddingTop).toInt()
            // Assigning the params back makes the view request a new layout; changing the height
            // field alone would not.
            holder.topSpacing?.layoutParams = params
        } else {
            val params = holder.topSpacing?.layoutParams
            // Example with a span count of 2: a SMALL cell at position 2 is in the first row and
            // gets the spacing dimen, while one at position 3 falls to the next branch and gets
            // height 0.
            if (cellLayoutStyle == NewsListCellLayoutStyle.SMALL && isFirstRow) {
                params?.height =
                    context.resources.getDimensionPixelSize(R.dimen.m_list_news_vertical_spacing)
            } else if (cellLayoutStyle == NewsListCellLayoutStyle.SMALL || cellLayoutStyle == NewsListCellLayoutStyle.SMALL_GROUP_ITEM) {
                params?.height = 0
            } else {
                params?.height =
                    context.resources.getDimensionPixelSize(R.dimen.m_news_default_cell_top_spacing)
            }

            holder.topSpacing?.layoutParams = params
        }
    }

    /**
     * Makes exactly one of the two date views visible when dates are shown. The wide-indicator
     * variant is used only for overlay cells whose no-access indicator is wide. When the date is
     * hidden, both views keep the GONE state set earlier in the bind.
     */
    private fun adjustDatePositionForWideNoAccessIndicator(
        areDatesVisible: Boolean,
        holder: NewsGridArticleItemViewHolder,
        isTopImageOverlayType: Boolean,
        currentItemHasNoAccessIndicatorWide: Boolean,
    ) {
        // Leaving early keeps a dateless cell from having a date view switched back to VISIBLE.
        if (!areDatesVisible) return

        if (isTopImageOverlayType && currentItemHasNoAccessIndicatorWide) {
            holder.dateView.visibility = GONE
            holder.dateViewWideNoAccess?.visibility = VISIBLE
        } else {
            holder.dateView.visibility = VISIBLE
            holder.dateViewWideNoAccess?.visibility = GONE
        }
    }

    /**
     * Touches only overlay cells that show a kicker. A wide no-access indicator strips the kicker
     * container's padding and background, so the kicker reads as plain coloured text beside the
     * indicator. Any other case puts back the badge form through resetFeaturedKickerStyle, so a
     * recycled holder never keeps the stripped look from a previous article.
     */
    private fun adjustFeaturedKickerForWideNoAccessIndicator(
        item: NewsArticle,
        holder: NewsGridArticleItemViewHolder,
        isKickerVisible: Boolean,
        isTopImageOverlayType: Boolean,
        hasNoAccessIndicator: Boolean,
        hasNoAccessIndicatorWide: Boolean,
        cellStyle: NewsListCellStyle,
    ) {
        if (!isKickerVisible) return
        if (!isTopImageOverlayType) return

        // Both flags are true only when the no-access drawable loaded and its width to height
        // ratio exceeded the wide threshold.
        if (hasNoAccessIndicator && hasNoAccessIndicatorWide) {
            if (hasNoAccessIndicatorWide) {
                holder.kickerContainer?.setPadding(0, 0, 0, 0)
                holder.kickerContainer?.setBackgroundColor(Color.TRANSPARENT)
                holder.kickerView.setTextColor(kickerColor(item, cellStyle))
            }
        } else {
            resetFeaturedKickerStyle(item, holder, cellStyle)
        }
    }

    /**
     * Ordinals of these values are the integers RecyclerView receives as view types.
     * getItemViewType returns an ordinal and onCreateViewHolder finds the value with a matching
     * ordinal, so both sides must keep using this one enum.
     */
    enum class ViewType {
        FEED_TITLE_HEADER,
        SECTION_HEADER,
        BIG_TEXT_ONLY,
        TOP_IMAGE,
        TOP_IMAGE_REDUCED_WIDTH,
        TOP_IMAGE_OVERLAY,
        SMALL_TOP_IMAGE,
        SMALL_LEFT_RIGHT_IMAGE,
        SMALL_LIST,
        BIG_RIGHT_HALF_IMAGE,
        RIGHT_IMAGE_OVERLAY,
        SMALL_ITEMS_LIST_HEADER,
        VISUAL_GROUP_ROW_BREAKER,
        FULL_WIDTH_TEXT,
        AD,
    }

    /**
     * The last feed passed to setContentWithResponse. It is compared there to skip rebuilding the
     * list when the same feed is set again.
     */
    var newsFeed: NewsFeed? = null
        private set

    /**
     * The kind of each flattened row produced by the layouter. getItemViewType maps every kind to
     * one ViewType, except ARTICLE, which the layouter resolves per article.
     */
    enum class ListItemType {
        FEED_TITLE_HEADER,
        SECTION_HEADER,
        SMALL_LIST_ITEMS_HEADER,
        ARTICLE,
        VISUAL_GROUP_ROW_BREAKER,
        AD,
    }

    // Items shown in the list
    private var listItems: List<NewsListItem>? = null

    /**
     * The item is an untyped payload whose class follows type. Header rows are read as a String,
     * ARTICLE rows as a NewsArticle and AD rows as a NewsBannerAd.
     */
    class NewsListItem(val type: ListItemType, val item: Any)

    /**
     * View holder for header items.
     */
    class NewsGridHeaderItemViewHolder internal constructor(itemView: View, val sectionTitle: TextView) :
        RecyclerView.ViewHolder(itemView) {
    }

    /**
     * The 12/24-hour choice is read once, when the adapter is built, so a later change to the
     * system setting shows only in a new adapter.
     */
    private val dateFormatter = DateFormatter(DateFormat.is24HourFormat(context))

    /**
     * Captured once at construction and used only to build the "updated" date text.
     */
    private val localeContext = LocaleContextHolder.localeContext

    /**
     * View holder for news article items.
     */
    class NewsGridArticleItemViewHolder internal constructor(
        itemView: View,
        val imageView: ImageView?,
        val kickerView: TextView,
        val kickerContainer: View?,
        val titleView: TextView,
        val dateView: TextView,
        val dateViewWideNoAccess: TextView?,
        val summaryView: TextView?,
        val textContainer: View?,
        val visualBackground: View?,
        val statusLabelBackground: View?,
        val statusLabelView: TextView?,
        val statusLabelOnlyTextView: TextView?,
        val bylineTextView: TextView?,
        val noAccessIndicatorImageView: ImageView?,
        val noAccessIndicatorWideImageView: ImageView?,
        val imageLoader: NewsFeedFrontImageLoader?,
        val topSpacing: FrameLayout?,
        val statusLabelStyle: TextViewStyle,
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * Holder for VISUAL_GROUP_ROW_BREAKER rows. Its bare View has no content, and binding does
     * nothing with it.
     */
    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * View holder for a banner ad sized container.
     */
    class BannerAdViewHolder(val adContainerView: FrameLayout) : RecyclerView.ViewHolder(adContainerView)

    /**
     * Width buckets in dp that choose between the compact, regular and superwide style sets.
     */
    enum class ViewFormat { COMPACT, REGULAR, SUPERWIDE }

    // Layout helpers

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Bounds are inclusive: 500 maps to COMPACT, 500.5 and 900 map to REGULAR, and 901 maps to
     * SUPERWIDE. A width of 0, as from an unmeasured or missing parent, maps to COMPACT.
     */
    private fun viewFormat(width: Float): ViewFormat {
        return when {
            width <= 500 -> ViewFormat.COMPACT
            width <= 900 -> ViewFormat.REGULAR
            else -> ViewFormat.SUPERWIDE
        }
    }

    /**
     * Converts the parent's measured pixel width to dp before choosing a style. A parent that is
     * null or not yet measured counts as width 0 and therefore gets compact styles.
     */
    private fun cellStyle(parentView: View?, cellStyle: NewsListCellLayoutStyle, hasImage: Boolean) =
        cellStyle(Helpers.convertPixelsToDp(context, parentView?.measuredWidth?.toFloat() ?: 0f), cellStyle, hasImage)

    /**
     * Picks the style from the width bucket and the article's layout style. Only BIG, and SMALL in
     * the compact bucket, also split on whether an image is available. FEATURED, SMALL_GROUP_ITEM
     * and FULL_WIDTH_TEXT have one style per bucket. Any other layout style falls through to the
     * small style for its bucket.
     */
    private fun cellStyle(width: Float, cellStyle: NewsListCellLayoutStyle, hasImage: Boolean): NewsListCellStyle {
        val viewFormat = viewFormat(width)

        return when {
            viewFormat == ViewFormat.COMPACT && cellStyle == NewsListCellLayoutStyle.BIG && hasImage ->
                cellStyleFactory.bigCompactImageCellStyle

            viewFormat == ViewFormat.COMPACT && cellStyle == NewsListCellLayoutStyle.BIG && !hasImage ->
                cellStyleFactory.bigCompactNoImageCellStyle

            viewFormat == ViewFormat.REGULAR && cellStyle == NewsListCellLayoutStyle.BIG && hasImage ->
                cellStyleFactory.bigRegularImageCellStyle

            viewFormat == ViewFormat.REGULAR && cellStyle == NewsListCellLayoutStyle.BIG && !hasImage ->
                cellStyleFactory.bigRegularNoImageCellStyle

            viewFormat == ViewFormat.SUPERWIDE && cellStyle == NewsListCellLayoutStyle.BIG && hasImage ->
                cellStyleFactory.bigSuperwideImageCellStyle

            viewFormat == ViewFormat.SUPERWIDE && cellStyle == NewsListCellLayoutStyle.BIG && !hasImage ->
                cellStyleFactory.bigSuperwideNoImageCellStyle

            viewFormat == ViewFormat.COMPACT && cellStyle == NewsListCellLayoutStyle.FEATURED ->
                cellStyleFactory.featuredCompactCellStyle

            viewFormat == ViewFormat.REGULAR && cellStyle == NewsListCellLayoutStyle.FEATURED ->
                cellStyleFactory.featuredRegularCellStyle

            viewFormat == ViewFormat.SUPERWIDE && cellStyle == NewsListCellLayoutStyle.FEATURED ->
                cellStyleFactory.featuredSuperwideCellStyle

            viewFormat == ViewFormat.COMPACT && cellStyle == NewsListCellLayoutStyle.SMALL_GROUP_ITEM ->
                cellStyleFactory.smallGroupItemCompactCellStyle

            viewFormat == ViewFormat.REGULAR && cellStyle == NewsListCellLayoutStyle.SMALL_GROUP_ITEM ->
                cellStyleFactory.smallGroupItemRegularCellStyle

            viewFormat == ViewFormat.SUPERWIDE && cellStyle == NewsListCellLayoutStyle.SMALL_GROUP_ITEM ->
                cellStyleFactory.smallGroupItemSuperwideCellStyle

            viewFormat == ViewFormat.COMPACT && cellStyle == NewsListCellLayoutStyle.FULL_WIDTH_TEXT ->
                cellStyleFactory.fullWidthTextItemCompactCellStyle

            viewFormat == ViewFormat.REGULAR && cellStyle == NewsListCellLayoutStyle.FULL_WIDTH_TEXT ->
                cellStyleFactory.fullWidthTextItemRegularCellStyle

            viewFormat == ViewFormat.SUPERWIDE && cellStyle == NewsListCellLayoutStyle.FULL_WIDTH_TEXT ->
                cellStyleFactory.fullWidthTextItemSuperwideCellStyle

            viewFormat == ViewFormat.COMPACT && cellStyle == NewsListCellLayoutStyle.SMALL && !hasImage ->
                cellStyleFactory.smallCompactNoImageCellStyle

            // Reached by SMALL with an image in the compact bucket, and by any layout style not
            // matched above. For example, SMALL at 700dp skips every branch up to here and gets
            // smallRegularCellStyle.
            viewFormat == ViewFormat.COMPACT ->
                cellStyleFactory.smallCompactCellStyle

            viewFormat == ViewFormat.REGULAR ->
                cellStyleFactory.smallRegularCellStyle

            viewFormat == ViewFormat.SUPERWIDE ->
                cellStyleFactory.smallSuperwideCellStyle

            else ->
                cellStyleFactory.smallCompactCellStyle
        }
    }

    /**
     * Every call resets typeface, size, colour and caps, so a recycled view does not keep the
     * previous article's styling. The textSize property is in sp, matching textSizeSP. Leading is
     * applied only in FONT line-height mode, and the view's current multiplier is kept. A non-null
     * textColor overrides the style's colour.
     */
    private fun applyTextViewStyle(view: TextView, style: TextViewStyle, textColor: Int? = null) {
        view.typeface = style.typeface
        view.textSize = style.textSizeSP
        if (style.lineHeightMode == LineHeightMode.FONT) {
            view.setLineSpacing(style.leading, view.lineSpacingMultiplier)
        }
        view.setTextColor(textColor ?: style.color)
        view.setAllCaps(style.uppercase)
    }

    /**
     * REGULAR and SUPERWIDE share the regular style here, so headers have two looks, not three.
     * This runs once when the holder is created, so the width at that moment fixes the header's
     * style for the holder's lifetime.
     */
    private fun configureHeaderViewStyle(itemView: View, width: Float) {
        val style = if (viewFormat(width) == ViewFormat.COMPACT) {
            cellStyleFactory.compactCellStyle
        } else {
            cellStyleFactory.regularCellStyle
        }

        // Only section headers paint a divider background; the feed title and small-list headers
        // style just their text.
        itemView.setBackgroundColor(style.sectionDividerBackgroundColor)

        applyTextViewStyle(itemView.requireViewById(R.id.m_news_list_header_title), style.sectionDividerTitleStyle)
    }

    /**
     * Styles the feed title text with the compact or the regular style, using the same width rule
     * as section headers.
     */
    private fun configureFeedHeaderViewStyle(itemView: View, width: Float) {
        val style = if (viewFormat(width) == ViewFormat.COMPACT) {
            cellStyleFactory.compactCellStyle
        } else {
            cellStyleFactory.regularCellStyle
        }

        applyTextViewStyle(itemView.requireViewById(R.id.m_news_list_feed_header_title), style.feedTitleStyle)
    }

    /**
     * Styles the small-list group title, using the same compact-or-regular rule as the other
     * headers.
     */
    private fun configureSmallItemsListHeaderViewStyle(itemView: View, width: Float) {
        val style = if (viewFormat(width) == ViewFormat.COMPACT) {
            cellStyleFactory.compactCellStyle
        } else {
            cellStyleFactory.regularCellStyle
        }

        applyTextViewStyle(itemView.requireViewById(R.id.m_list_group_title), style.listGroupTitleStyle)
    }

    /**
     * SMALL_LIST rows use the dedicated list-item title and date styles instead of the general
     * article styles. They are the only rows that paint the visual background here.
     * requireViewById throws if the layout lacks any of the four ids.
     */
    private fun configureSmallListViewStyle(
        holder: NewsGridArticleItemViewHolder,
        cellStyle: NewsListCellStyle,
        item: NewsArticle,
    ) {
        val itemView = holder.itemView
        itemView.requireViewById<View>(R.id.m_news_visual_background).setBackgroundColor(cellStyle.visualBackgroundColor)
        applyTextViewStyle(itemView.requireViewById(R.id.m_news_title), cellStyle.listItemTitleStyle)
        applyTextViewStyle(itemView.requireViewById(R.id.m_news_date), cellStyle.listItemDateStyle)
        applyTextViewStyle(itemView.requireViewById(R.id.m_news_kicker), cellStyle.kickerStyle)
    }

    /**
     * Applies typography and colours to an article cell on every bind, after its text has been
     * set. SMALL_LIST is handled separately. Other types style the kicker, status labels, title,
     * byline, dates and summary. Optional views are looked up with findViewById and skipped when a
     * layout lacks them.
     */
    @Suppress("NestedBlockDepth", "CyclomaticComplexMethod")
    private fun configureArticleViewStyle(
        holder: NewsGridArticleItemViewHolder,
        item: NewsArticle,
        cellStyle: NewsListCellStyle,
        viewType: Int,
    ) {
        if (viewType == ViewType.SMALL_LIST.ordinal) {
            return configureSmallListViewStyle(holder, cellStyle, item)
        } else {
            val itemView = holder.itemView

            // The article's kicker colour is used only when it is set and not transparent;
            // otherwise null lets the style's colour apply. For example, a missing colour leaves
            // kickerStyle.color in place.
            val kickerTextColor = if ((item.kickerColor() ?: Color.TRANSPARENT) != Color.TRANSPARENT) item.kickerColor() else null
            applyTextViewStyle(itemView.requireViewById(R.id.m_news_kicker), cellStyle.kickerStyle, kickerTextColor)

            // Text-only BIG cells show the standalone status label in the status label style.
            // Other layouts style it like the kicker, including the article's kicker colour.
            itemView.findViewById<TextView>(R.id.m_news_text_status_label)?.let {
                if (viewType == ViewType.BIG_TEXT_ONLY.ordinal) {
                    applyTextViewStyle(it, cellStyle.statusLabelStyle)
                } else {
                    applyTextViewStyle(it, cellStyle.kickerStyle, kickerTextColor)
                }
            }

            // When a kicker container exists, it becomes a filled badge in the kicker colour with
            // white text. adjustFeaturedKickerForWideNoAccessIndicator may later undo this for
            // overlay cells.
            itemView.findViewById<View>(R.id.m_news_kicker_container)?.let {
                it.setBackgroundColor(kickerColor(item, cellStyle))
                itemView.requireViewById<TextView>(R.id.m_news_kicker).setTextColor(Color.WHITE)
            }

            itemView.findViewById<TextView>(R.id.m_news_status_label)?.let {
                applyTextViewStyle(it, cellStyle.statusLabelOverlayStyle)
            }

            val titleView = itemView.requireViewById<TextView>(R.id.m_news_title)
            // Full-width text cells sit on an article-chosen background and always use white
            // titles. The spans built during bind carry their own colours, so this mostly sets the
            // default text colour.
            if (viewType == ViewType.FULL_WIDTH_TEXT.ordinal) {
                applyTextViewStyle(titleView, cellStyle.titleStyle, Color.WHITE)
            } else {
                applyTextViewStyle(titleView, cellStyle.titleStyle)
            }

            // Fix title color for overlays.
            if (viewType == ViewType.TOP_IMAGE_OVERLAY.ordinal) {
                titleView.setTextColor(Color.WHITE)
            } else if (viewType == ViewType.RIGHT_IMAGE_OVERLAY.ordinal) {
                titleView.setTextColor(Color.WHITE)
            }

            itemView.findViewById<TextView>(R.id.m_news_byline)?.let {
                applyTextViewStyle(it, cellStyle.bylineStyle)
            }

            // The date in full-width text cells is forced white, like the title.
            val dateView = itemView.requireViewById<TextView>(R.id.m_news_date)
            if (viewType == ViewType.FULL_WIDTH_TEXT.ordinal) {
                applyTextViewStyle(dateView, cellStyle.dateStyle, Color.WHITE)
            } else {
                applyTextViewStyle(dateView, cellStyle.dateStyle)
            }

            // The alternate date view used beside a wide no-access indicator takes the same date
            // style, so switching between the two views does not change how the date looks.
            itemView.findViewById<TextView>(R.id.m_news_date_wide_no_access)?.let {
                applyTextViewStyle(it, cellStyle.dateStyle)
            }

            itemView.findViewById<TextView>(R.id.m_news_summary)?.let {
                applyTextViewStyle(it, cellStyle.summaryStyle)
            }
        }
    }

    /**
     * Puts a kicker back into its default form. With a container, the container gets the featured
     * padding dimens and the kicker colour as background, and the text turns white. Without a
     * container, only the text takes the kicker colour. kickerColor requires item to be non-null.
     */
    private fun resetFeaturedKickerStyle(
        item: NewsArticle?,
        holder: NewsGridArticleItemViewHolder,
        cellStyle: NewsListCellStyle,
    ) {
        val kickerContainer = holder.kickerContainer
        if (kickerContainer != null) {
            val paddingHorizontal =
                context.resources.getDimensionPixelSize(R.dimen.featured_kicker_container_horizontal_padding)
            val paddingVertical =
                context.resources.getDimensionPixelSize(R.dimen.featured_kicker_container_vertical_padding)
            kickerContainer.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
            kickerContainer.setBackgroundColor(kickerColor(item, cellStyle))
            holder.kickerView.setTextColor(Color.WHITE)
        } else {
            holder.kickerView.setTextColor(kickerColor(item, cellStyle))
        }
    }

    /**
     * Main view holder creator.
     */
    private fun createViewHolderFromLayout(layoutResId: Int, parent: ViewGroup?): NewsGridArticleItemViewHolder {
        // The parent's width at creation time decides the status label style stored in the holder,
        // which all later binds of this holder reuse.
        val width = Helpers.convertPixelsToDp(context, parent?.measuredWidth?.toFloat() ?: 0f)
        // The view is inflated without attaching it to the parent, because RecyclerView adds item
        // views itself.
        val view = layoutInflater.inflate(layoutResId, parent, false) as View

        // Optional views use findViewById and may be null. Kicker, title and date use
        // requireViewById, so every article layout must contain those three ids.
        val imageView = view.findViewById<ImageView?>(R.id.m_news_image)
        val kicker = view.requireViewById<TextView>(R.id.m_news_kicker)
        val kickerContainerView = view.findViewById<View?>(R.id.m_news_kicker_container)
        val title = view.requireViewById<TextView>(R.id.m_news_title)
        val byline = view.findViewById<TextView?>(R.id.m_news_byline)
        val date = view.requireViewById<TextView>(R.id.m_news_date)
        val dateWideNoAccess = view.findViewById<TextView?>(R.id.m_news_date_wide_no_access)
        val summary = view.findViewById<TextView?>(R.id.m_news_summary)
        val textContainer = view.findViewById<View?>(R.id.m_news_text_container)
        val visualBackground = view.findViewById<View?>(R.id.m_news_visual_background)
        val statusLabelBackground = view.findViewById<View?>(R.id.m_news_status_label_container)
        val statusLabel = view.findViewById<TextView?>(R.id.m_news_status_label)
        val statusLabelOnlyTextView = view.findViewById<TextView?>(R.id.m_news_text_status_label)
        val noAccessIndicatorImageView = view.findViewById<ImageView?>(R.id.m_news_no_access_indicator)
        val noAccessIndicatorWideImageView = view.findViewById<ImageView?>(R.id.m_news_no_access_indicator_wide)
        // An image loader exists only for layouts that contain an image view. Text-only holders
        // carry null, and every loader call in binding is a safe call.
        val imageLoader = imageView?.let {
            newsFeedFrontImageLoaderFactory.loader(imageView)
        }
        val topSpacing = view.findViewById<FrameLayout?>(R.id.m_news_top_spacing)

        // This style comes from the small-group-item styles whatever the row's layout style.
        // Binding uses its typeface and size for the inline status label span.
        val statusLabelStyle = when (viewFormat(width)) {
            ViewFormat.COMPACT -> cellStyleFactory.smallGroupItemCompactCellStyle.statusLabelStyle
            ViewFormat.REGULAR -> cellStyleFactory.smallGroupItemRegularCellStyle.statusLabelStyle
            ViewFormat.SUPERWIDE -> cellStyleFactory.smallGroupItemSuperwideCellStyle.statusLabelStyle
        }

        return NewsGridArticleItemViewHolder(
            view,
            imageView,
            kicker,
            kickerContainerView,
            title,
            date,
            dateWideNoAccess,
            summary,
            textContainer,
            visualBackground,
            statusLabelBackground,
            statusLabel,
            statusLabelOnlyTextView,
            byline,
            noAccessIndicatorImageView,
            noAccessIndicatorWideImageView,
            imageLoader,
            topSpacing,
            statusLabelStyle,
        )
    }

    /**
     * Section header holder; its style is fixed at creation from the parent's width, and binding
     * only sets the title text.
     */
    private fun createHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val width = Helpers.convertPixelsToDp(context, parent?.measuredWidth?.toFloat() ?: 0f)
        val view = layoutInflater.inflate(R.layout.m_list_item_news_header, parent, false)
        configureHeaderViewStyle(view, width)

        val sectionTitle = view.requireViewById<TextView>(R.id.m_news_list_header_title)
        return NewsGridHeaderItemViewHolder(view, sectionTitle)
    }

    /**
     * Feed title header holder, built the same way as the section header from its own layout.
     */
    private fun createFeedHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val width = Helpers.convertPixelsToDp(context, parent?.measuredWidth?.toFloat() ?: 0f)
        val view = layoutInflater.inflate(R.layout.m_list_item_news_feed_title_header, parent, false)
        configureFeedHeaderViewStyle(view, width)

        val sectionTitle = view.requireViewById<TextView>(R.id.m_news_list_feed_header_title)
        return NewsGridHeaderItemViewHolder(view, sectionTitle)
    }

    /**
     * Holder for the header above a group of small list items. onCreateViewHolder also pads it
     * sideways.
     */
    private fun createSmallItemsListHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val width = Helpers.convertPixelsToDp(context, parent?.measuredWidth?.toFloat() ?: 0f)
        val view = layoutInflater.inflate(R.layout.m_list_item_news_small_list_header, parent, false)
        configureSmallItemsListHeaderViewStyle(view, width)

        val sectionTitle = view.requireViewById<TextView>(R.id.m_list_group_title)
        return NewsGridHeaderItemViewHolder(view, sectionTitle)
    }

    // Contents

    /**
     * Set dynamic-ish content for the list.
     */
    fun setContentWithResponse(newsFeed: NewsFeed?) {
        // The first call always rebuilds. Later calls rebuild only when the new feed is not equal
        // to the stored one. Setting null while nothing is stored rebuilds again each time, with
        // no ads and whatever list the layouter makes from null items.
        if (this.newsFeed == null || this.newsFeed != newsFeed) {
            this.newsFeed = newsFeed

            // A missing ad list becomes an empty one, so the provider is always called.
            val ads = this.newsFeed?.bannerAds?.toList() ?: listOf()
            // Ads are preloaded before the rows are invalidated, so banner binding can ask the
            // provider for views as soon as the list redraws.
            frontSectionBannerAdViewProvider.preloadAds(ads)

            val newsItems = this.newsFeed?.items?.toList()
            this.listItems = layouter.createListItems(newsItems, this.newsFeed?.title)

            // Every row is rebound, because the flattened list may differ anywhere.
            notifyDataSetChanged()
        }
    }

    /**
     * RecyclerView.Adapter.onCreateViewHolder impl
     */
    @Suppress("NestedBlockDepth")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Maps the integer back to a ViewType and builds the matching holder. An unknown integer,
        // including the -1 that getItemViewType returns out of range, throws
        // IllegalStateException.
        val viewHolder: RecyclerView.ViewHolder

        when (
            ViewType.values().find { it.ordinal == viewType }
                ?: throw IllegalStateException("ViewType not supported")
        ) {
            ViewType.FEED_TITLE_HEADER -> {
                viewHolder = createFeedHeaderViewHolder(parent)
            }

            ViewType.SECTION_HEADER -> {
                viewHolder = createHeaderViewHolder(parent)
            }

            ViewType.BIG_TEXT_ONLY -> {
                viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_big_text_only, parent)
            }

            // A plain TOP_IMAGE keeps the image edge to edge and insets only the text container by
            // the horizontal padding. TOP_IMAGE_REDUCED_WIDTH pads the whole item, so the image
            // narrows too. For example, a padding of 16 insets both sides by 16 px.
            ViewType.TOP_IMAGE, ViewType.TOP_IMAGE_REDUCED_WIDTH -> {
                viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_big_image_top, parent)

                val marginHorizontal = layouter.horizontalPadding()

                if (viewType != ViewType.TOP_IMAGE_REDUCED_WIDTH.ordinal) {
                    val textLayoutParams =
                        viewHolder.textContainer?.layoutParams as PercentRelativeLayout.LayoutParams?
                    if (textLayoutParams != null) {
                        textLayoutParams.setMargins(
                            marginHorizontal,
                            textLayoutParams.topMargin,
                            marginHorizontal,
                            textLayoutParams.bottomMargin,
                        )
                        // Writing the params back makes the new margins take effect.
                        viewHolder.textContainer?.layoutParams = textLayoutParams
                    }
                } else {
                    viewHolder.itemView.let {
                        it.setPadding(
                            marginHorizontal,
                            it.paddingTop,
                            marginHorizontal,
                            it.paddingBottom,
                        )
                    }
                }
            }

            ViewType.TOP_IMAGE_OVERLAY -> {
                viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_image_top_overlay, parent)
                // The overlay cell gets no side padding, so the image spans the full width. The
                // horizontal padding value is reused only as bottom spacing.
                viewHolder.itemView.setPadding(0, 0, 0, layouter.horizontalPadding())
            }

            ViewType.SMALL_TOP_IMAGE -> {
                viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_image_top, parent)

                (layouter.getInnerPaddingForSmallItems()).let {
                    viewHolder.textContainer?.setPadding(
                        it,
                        viewHolder.textContainer?.paddingTop ?: 0,
                        it,
                        viewHolder.textContainer?.paddingBottom ?: 0,
                    )
                }
            }

            ViewType.SMALL_LEFT_RIGHT_IMAGE -> {
                viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_image_left_right, parent)
            }

            ViewType.SMALL_LIST -> {
                viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_small_list, parent)
            }

            ViewType.BIG_RIGHT_HALF_IMAGE -> {
                viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_big_right_image, parent)
            }

            ViewType.RIGHT_IMAGE_OVERLAY -> {
                viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_image_right_overlay, parent)
            }

            // The group header is indented by the same horizontal padding as article text, so its
            // title lines up with the items below.
            ViewType.SMALL_ITEMS_LIST_HEADER -> {
                viewHolder = createSmallItemsListHeaderViewHolder(parent)
                layouter.horizontalPadding().let { margin ->
                    viewHolder.itemView.setPadding(margin, 0, margin, 0)
                }
            }

            ViewType.FULL_WIDTH_TEXT -> {
                viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_full_width_text, parent)

                // The !! reads run only after the safe call on textContainer has passed, so a
                // layout without the container just skips the padding.
                val margin = layouter.horizontalPadding()
                viewHolder.textContainer?.setPadding(
                    margin,
                    viewHolder.textContainer!!.paddingTop,
                    margin,
                    viewHolder.textContainer!!.paddingBottom,
                )
            }

            ViewType.VISUAL_GROUP_ROW_BREAKER -> {
                // Row breakers are an empty, unstyled View that only takes up a slot in the list.
                viewHolder = EmptyViewHolder(View(context))
            }

            ViewType.AD -> {
                // The ad container fills the row's width and wraps its height; the ad view itself
                // is added on bind.
                viewHolder = BannerAdViewHolder(
                    FrameLayout(context).also {
                        it.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                    },
                )
            }
        }

        return viewHolder
    }

    /**
     * True when the article has no kicker, title, summary or date, meaning only the image carries
     * content. A null item also gives true. Binding uses this to hide the whole text container.
     */
    private fun onlyImageHeadline(item: NewsArticle?): Boolean {
        return item?.kicker.isNullOrEmpty() &&
            item?.title.isNullOrEmpty() &&
            item?.headlineSummary.isNullOrEmpty() &&
            item?.date == null
    }

    /**
     * RecyclerView.Adapter.onBindViewHolder impl
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatches on the holder class, not on the view type. Row breakers need no binding, and
        // an unknown holder class is only logged.
        when (holder) {
            is EmptyViewHolder -> {
            }

            is NewsGridHeaderItemViewHolder -> {
                bindNewsGridHeaderItemViewHolder(holder, position)
            }

            is BannerAdViewHolder -> {
                bindBannerAdViewHolder(holder, position)
            }

            is NewsGridArticleItemViewHolder -> {
                bindNewsGridArticleItemViewHolder(holder, position)
            }

            else -> {
                Log.error("Unsupported view holder type")
            }
        }
    }

    private fun bindNewsGridHeaderItemViewHolder(holder: NewsGridHeaderItemViewHolder, position: Int) {
        // Header rows must carry a String payload; the cast throws for anything else.
        holder.sectionTitle.text = listItems?.get(position)?.item as String
    }

    /**
     * The soft cast and the nullable provider result leave the container empty when the payload is
     * not a banner ad or no view is available. onViewRecycled empties the container, so a rebind
     * does not stack a second ad.
     */
    private fun bindBannerAdViewHolder(holder: BannerAdViewHolder, position: Int) {
        (listItems?.get(position)?.item as? NewsBannerAd)?.let { bannerAd ->
            frontSectionBannerAdViewProvider.bannerViewForBanner(bannerAd)?.let { adView ->
                holder.adContainerView.addView(adView)
            }
        }
    }

    /**
     * Binds an article cell. Positions past the end of listItems, or a missing list, leave the
     * holder untouched.
     */
    private fun bindNewsGridArticleItemViewHolder(holder: NewsGridArticleItemViewHolder, position: Int) {
        listItems?.let { listItems ->
            if (position < listItems.size) {
                val item = listItems[position].item as NewsArticle

                // The view type is asked of the layouter again instead of being read from the
                // holder. It must give the same answer as in getItemViewType, or styling would be
                // chosen for a layout the holder does not have.
                val viewType = layouter.getViewTypeForArticle(item)

                if (onlyImageHeadline(item)) {
                    holder.textContainer?.visibility = GONE
                } else {
                    holder.textContainer?.visibility = VISIBLE
                }

                // The listener is set again on each bind, so a recycled view reports the article
                // it currently shows.
                holder.itemView.setOnClickListener {
                    item.let { item ->
                        onClickListener.invoke(item)
                    }
                }

                // && binds tighter than ||, so this reads (suitable for a placeholder and
                // placeholder available) or has a headline URL. For example, an article without a
                // URL gets an image only if both placeholder checks pass. Any non-null URL, even
                // an empty one, counts as having an image.
                val imageAvailableFlag =
                    layouter.articleIsSuitableForPlaceholderImage(item) &&
                        holder.imageLoader?.placeholderIsAvailable() == true ||
                    item.headlineImageUrl != null
                // Before the view is attached its parent is null, which makes cellStyle fall back
                // to compact styles.
                val parentView = holder.itemView.parent as? View
                val cellLayoutStyle = item.listLayoutStyleType
                val cellStyle = cellStyle(parentView, cellLayoutStyle, imageAvailableFlag)
                val statusLabelColor = this.statusLabelColor(item, cellStyle)

                val hasStatusLabel = !item.statusLabel.isNullOrEmpty()
                val hasHeadlineImageUrl = !item.headlineImageUrl.isNullOrEmpty()
                // A status-label-only row is a BIG article with a label but no headline image URL,
                // or a SMALL article with a label and no available image. Such rows show the label
                // alone in its own text view, and the kicker is hidden further down.
                val smallGroupItemHasOnlyStatusLabel = item.listLayoutStyleType == NewsListCellLayoutStyle.BIG &&
                    hasStatusLabel &&
                    !hasHeadlineImageUrl
                val smallItemHasOnlyStatusLabel = item.listLayoutStyleType == NewsListCellLayoutStyle.SMALL &&
                    !imageAvailableFlag &&
                    hasStatusLabel
                val shouldShowOnlyStatusLabelItem = smallGroupItemHasOnlyStatusLabel || smallItemHasOnlyStatusLabel
                if (shouldShowOnlyStatusLabelItem) {
                    holder.statusLabelOnlyTextView?.visibility = VISIBLE
                    holder.statusLabelOnlyTextView?.setTextColor(statusLabelColor)
                    holder.statusLabelOnlyTextView?.text = item.statusLabel
                } else {
                    holder.statusLabelOnlyTextView?.visibility = GONE
                }

                // The label is drawn over the image only when there is an image and the row is not
                // a status-only row. Its background is the label colour at alpha 230 of 255, about
                // 90% opaque.
                if (hasStatusLabel && imageAvailableFlag && !shouldShowOnlyStatusLabelItem) {
                    holder.statusLabelBackground?.let { background ->
                        background.visibility = VISIBLE
                        background.setBackgroundColor(
                            ColorUtils.setAlphaComponent(
                                statusLabelColor,
                                230,
                            ),
                        )
                    }
                    holder.statusLabelView?.text = item.statusLabel
                } else {
                    holder.statusLabelBackground?.let { background ->
                        background.visibility = GONE
                    }
                }

                // The loader is invalidated on every bind, as in onViewRecycled, before any new
                // load starts.
                holder.imageView?.let { imageView ->
                    holder.imageLoader?.invalidate()

                    if (imageAvailableFlag) {
                        imageView.visibility = VISIBLE

                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP

                        // With no headline URL, the flag can only be true through the placeholder
                        // checks, so the placeholder is loaded instead.
                        if (item.headlineImageUrl != null) {
                            holder.imageLoader?.loadArticleFrontImage(item)
                        } else {
                            holder.imageLoader?.loadPlaceholder()
                        }
                    } else {
                        imageView.visibility = GONE
                    }
                }

                // The kicker is hidden for status-only rows even when the article has one, so the
                // label is not repeated beside it.
                val shouldShowKicker = !item.kicker.isNullOrEmpty() && !shouldShowOnlyStatusLabelItem
                if (shouldShowKicker) {
                    holder.kickerView.visibility = VISIBLE
                    holder.kickerView.text = item.kicker
                    holder.kickerContainer?.visibility = VISIBLE
                } else {
                    holder.kickerView.visibility = GONE
                    holder.kickerContainer?.visibility = GONE
                }

                if (!item.title.isNullOrEmpty()) {
                    // Uses the same white-title rule for full-width text as
                    // configureArticleViewStyle, here baked into the title span.
                    val titleColor = if (viewType == ViewType.FULL_WIDTH_TEXT) Color.WHITE else cellStyle.titleStyle.color
                    // These three types put the status label inside the title text as styled spans
                    // instead of using a separate view. For example, the label "LIVE" and the
                    // title "Storm" become "LIVE Storm", with "LIVE" in the status typeface, size
                    // and colour.
                    if (viewType == ViewType.SMALL_LEFT_RIGHT_IMAGE ||
                        viewType == ViewType.SMALL_LIST ||
                        viewType == ViewType.FULL_WIDTH_TEXT
                    ) {
                        val displayText = SpannableStringBuilder()
                        if (!item.statusLabel.isNullOrEmpty()) {
                            // A missing or transparent label colour falls back to the title
                            // colour, so the prefix still contrasts with the background.
                            val textColor = item.statusLabelColor()?.takeIf { it != Color.TRANSPARENT }
                                ?: cellStyle.titleStyle.color
                            val statusLabel = SpannableString(item.statusLabel)
                            statusLabel.setSpan(
                                CustomTypefaceSpan(holder.statusLabelStyle.typeface),
                                0,
                                statusLabel.length,
                                0,
                            )
                            // AbsoluteSizeSpan takes pixels here, so the style's size is converted
                            // from dp first.
                            statusLabel.setSpan(
                                AbsoluteSizeSpan(
                                    Helpers.convertDpToPixels(
                                        context,
                                        holder.statusLabelStyle.textSizeSP,
                                    ).toInt(),
                                ),
                                0,
                                statusLabel.length,
                                0,
                            )
                            statusLabel.setSpan(ForegroundColorSpan(textColor), 0, statusLabel.length, 0)
                            displayText.append(statusLabel)
                            displayText.append(" ")
                        }
                        val headline = SpannableString(item.title)
                        headline.setSpan(ForegroundColorSpan(titleColor), 0, headline.length, 0)
                        displayText.append(headline)
                        holder.titleView.visibility = VISIBLE
                        // SPANNABLE keeps the spans so later span changes can show; the
                        // ForegroundColorSpans also take precedence over the TextView's own colour
                        // set during styling.
                        holder.titleView.setText(displayText, TextView.BufferType.SPANNABLE)
                    } else {
                        holder.titleView.text = item.title
                    }
                    holder.titleView.visibility = VISIBLE
                } else {
                    holder.titleView.visibility = GONE
                }

                // Both date views are made visible here.
                // adjustDatePositionForWideNoAccessIndicator later hides one of them, depending on
                // the indicator.
                val showDate = item.date != null
                if (showDate) {
                    holder.dateView.visibility = VISIBLE
                    holder.dateViewWideNoAccess?.visibility = VISIBLE
                    val formattedDate = dateFormatter.getFormattedDate(item.date)
                    val formattedUpdatedDate = dateFormatter.getFormattedDate(item.updatedDate)
                    // The "updated" text is used only when both dates format and differ. For
                    // example, equal formatted strings show just the publication date. A date that
                    // fails to format leaves the views with null, that is empty, text.
                    if (formattedDate != null && formattedUpdatedDate != null && formattedDate != formattedUpdatedDate) {
                        val updatedDate =
                            localeContext.getString(
                                R.string.ui_article_news_updated_data_placeholder,
                                formattedDate,
                                formattedUpdatedDate,
                            )
                        holder.dateView.text = updatedDate
                        holder.dateViewWideNoAccess?.text = updatedDate
                    } else {
                        holder.dateView.text = formattedDate
                        holder.dateViewWideNoAccess?.text = formattedDate
                    }
                } else {
                    holder.dateView.visibility = GONE
                    holder.dateViewWideNoAccess?.visibility = GONE
                }

                // Styling runs after the text and visibility are set, and before the no-access
                // handling, whose kicker changes must override the colours set here.
                configureArticleViewStyle(holder, item, cellStyle, viewType.ordinal)
                setTopMargin(holder, cellStyle, item.listLayoutStyleType, viewType, position)

                // Overlay cells are the only ones whose kicker and date react to a wide no-access
                // indicator.
                val defineTopImageOverlay = (
                    viewType == ViewType.RIGHT_IMAGE_OVERLAY ||
                        viewType == ViewType.TOP_IMAGE_OVERLAY
                    )

                // Indicators appear only for articles without access whose cell style names an
                // asset. The drawable arrives through a callback. When no asset pack is held,
                // nothing in this branch runs, including the kicker and date adjustments.
                if (item.meteredPaywallAccess == NewsArticle.MeteredPaywallAccess.NO_ACCESS &&
                    cellStyle.noAccessItemAsset != null
                ) {
                    AssetPackHolder.assetPack?.getDrawable(cellStyle.noAccessItemAsset!!) { drawable ->
                        if (drawable != null) {
                            // A drawable wider than 1.2 times its height counts as wide. For
                            // example, 60 by 20 gives 3.0 and is wide, while 24 by 24 gives 1.0
                            // and is square.
                            val drawableRatio = (drawable.intrinsicWidth / drawable.intrinsicHeight.toFloat())
                            val isWideIndicator = drawableRatio > 1.2f
                            if (isWideIndicator) {
                                // A wide indicator is as tall as 0.85 times the kicker text size,
                                // converted to pixels, and keeps the drawable's aspect ratio. For
                                // example, a height of 30 px with a ratio of 3.0 gives a width of
                                // 90 px.
                                val statusLabelHeightDp = cellStyle.kickerStyle.textSizeSP * 0.85f
                                val statusLabelHeightPx = Helpers.convertDpToPixels(
                                    context,
                                    statusLabelHeightDp,
                                ).toInt()

                                holder.noAccessIndicatorWideImageView?.layoutParams?.height = statusLabelHeightPx
                                holder.noAccessIndicatorWideImageView?.layoutParams?.width =
                                    (drawableRatio * statusLabelHeightPx).toInt()
                                holder.noAccessIndicatorWideImageView?.setImageDrawable(drawable)
                                holder.noAccessIndicatorWideImageView?.visibility = VISIBLE
                                holder.noAccessIndicatorImageView?.visibility = GONE
                            } else {
                                // A square indicator has sides of 1.15 times the kicker text size
                                // in pixels. For example, a size that converts to 36 px gives a
                                // side of about 41 px.
                                val staticSizeIndicatorDp =
                                    Helpers.convertDpToPixels(context, cellStyle.kickerStyle.textSizeSP) *
                                        1.15f
                                holder.noAccessIndicatorImageView?.layoutParams?.height =
                                    staticSizeIndicatorDp.toInt()
                                holder.noAccessIndicatorImageView?.layoutParams?.width =
                                    staticSizeIndicatorDp.toInt()
                                holder.noAccessIndicatorImageView?.setImageDrawable(drawable)
                                holder.noAccessIndicatorImageView?.visibility = VISIBLE
                                holder.noAccessIndicatorWideImageView?.visibility = GONE
                            }

                            // true marks that an indicator is shown; isWideIndicator decides
                            // whether the kicker loses its badge styling.
                            adjustFeaturedKickerForWideNoAccessIndicator(
                                item,
                                holder,
                                shouldShowKicker,
                                defineTopImageOverlay,
                                true,
                                isWideIndicator,
                                cellStyle,
                            )
                            adjustDatePositionForWideNoAccessIndicator(
                                showDate,
                                holder,
                                defineTopImageOverlay,
                                isWideIndicator,
                            )
                        } else {
                            // A failed asset load hides both indicators and restores the default
                            // kicker and date layout.
                            holder.noAccessIndicatorImageView?.visibility = GONE
                            holder.noAccessIndicatorWideImageView?.visibility = GONE
                            adjustFeaturedKickerForWideNoAccessIndicator(
                                item,
                                holder,
                                shouldShowKicker,
                                defineTopImageOverlay,
                                false,
                                false,
                                cellStyle,
                            )
                            adjustDatePositionForWideNoAccessIndicator(
                                showDate,
                                holder,
                                defineTopImageOverlay,
                                false,
                            )
                        }
                    }
                } else {
                    // Articles with access, or styles without an indicator asset, hide both
                    // indicators and restore defaults. This clears anything left over from the
                    // holder's previous article.
                    holder.noAccessIndicatorImageView?.visibility = GONE
                    holder.noAccessIndicatorWideImageView?.visibility = GONE
                    adjustFeaturedKickerForWideNoAccessIndicator(
                        item,
                        holder,
                        shouldShowKicker,
                        defineTopImageOverlay,
                        false,
                        false,
                        cellStyle,
                    )
                    adjustDatePositionForWideNoAccessIndicator(
                        showDate,
                        holder,
                        defineTopImageOverlay,
                        false,
                    )
                }

                // Overlay cells never show a summary, even when the article has one.
                if (holder.summaryView != null) {
                    val shouldShowSummary = !item.headlineSummary.isNullOrEmpty() &&
                        viewType != ViewType.TOP_IMAGE_OVERLAY &&
                        viewType != ViewType.RIGHT_IMAGE_OVERLAY
                    if (shouldShowSummary) {
                        holder.summaryView.visibility = VISIBLE
                        holder.summaryView.text = item.headlineSummary
                    } else {
                        holder.summaryView.visibility = GONE
                    }
                }

                // Only null hides the byline; an empty string keeps the view visible with no text.
                if (item.byline != null && holder.bylineTextView != null) {
                    holder.bylineTextView.visibility = VISIBLE
                    holder.bylineTextView.text = item.byline
                } else {
                    holder.bylineTextView?.visibility = GONE
                }

                // Orientation and background run last, after all text and visibility have been
                // decided.
                adjustLayoutOrientation(item, holder, viewType)
                adjustBackgroundColor(item, cellStyle, holder, viewType)
            }
        }
    }

    /**
     * Full-width text cells with a background colour string use the article's colour, falling back
     * to transparent when it yields none. Every other cell gets the style's visual background
     * colour, so a recycled holder does not keep an article colour.
     */
    private fun adjustBackgroundColor(
        item: NewsArticle,
        cellStyle: NewsListCellStyle,
        holder: NewsGridArticleItemViewHolder,
        viewType: ViewType,
    ) {
        if (viewType == ViewType.FULL_WIDTH_TEXT && item.backgroundColorString != null) {
            holder.visualBackground?.setBackgroundColor(item.backgroundColor() ?: Color.TRANSPARENT)
        } else {
            holder.visualBackground?.setBackgroundColor(cellStyle.visualBackgroundColor)
        }
    }

    /**
     * Only SMALL_LEFT_RIGHT_IMAGE rows react. The image goes to the side named by imagePosition,
     * the text goes to the other side, and the text container gets the spacing dimen as padding on
     * the image's side. Both params must be PercentRelativeLayout params, or the casts throw. Any
     * other position leaves the existing rules and padding unchanged.
     */
    private fun adjustLayoutOrientation(
        item: NewsArticle,
        holder: NewsGridArticleItemViewHolder,
        viewType: ViewType,
    ) {
        if (viewType == ViewType.SMALL_LEFT_RIGHT_IMAGE) {
            when (item.imagePosition) {
                NewsArticleImagePosition.LEFT -> {
                    val textLayoutParams =
                        holder.textContainer?.layoutParams as PercentRelativeLayout.LayoutParams
                    val imageLayoutParams =
                        holder.imageView?.layoutParams as PercentRelativeLayout.LayoutParams

                    holder.textContainer?.setPadding(
                        context.resources.getDimension(R.dimen.m_list_news_left_right_image_spacing).toInt(),
                        holder.textContainer?.paddingTop ?: 0,
                        0,
                        holder.textContainer?.paddingBottom ?: 0,
                    )
                    // The opposite rule is removed as well as the new one added. A holder recycled
                    // from a RIGHT article would otherwise be aligned to both parent edges, which
                    // makes RelativeLayout stretch the view across the row.
                    textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                    textLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                    imageLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }

                NewsArticleImagePosition.RIGHT -> {
                    val textLayoutParams =
                        holder.textContainer?.layoutParams as PercentRelativeLayout.LayoutParams
                    val imageLayoutParams =
                        holder.imageView?.layoutParams as PercentRelativeLayout.LayoutParams

                    holder.textContainer?.setPadding(
                        0,
                        holder.textContainer?.paddingTop ?: 0,
                        context.resources.getDimension(R.dimen.m_list_news_left_right_image_spacing).toInt(),
                        holder.textContainer?.paddingBottom ?: 0,
                    )
                    textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                    textLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                    imageLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }

                else -> {
                }
            }
        }
    }

    /**
     * Full-width cells are in the first row only at position 1. Grid cells are in it when
     * (position - 1) divided by the span count is below 1. For example, with a span count of 2,
     * positions 0, 1 and 2 qualify and position 3 does not.
     */
    private fun isFirstRow(position: Int, viewType: ViewType): Boolean {
        return if (isFullWidthCellViewType(viewType)) {
            position == 1
        } else {
            (position - 1) / layouter.getSpanCount().toFloat() < 1
        }
    }

    /**
     * RecyclerView.Adapter.getItemViewType impl
     */
    override fun getItemViewType(position: Int): Int {
        // Out-of-range positions, or no list yet, give -1, which onCreateViewHolder does not
        // accept.
        if (position < 0 || listItems == null || position >= listItems!!.size) return -1

        listItems?.let {
            val listItem = it[position]

            return when (listItem.type) {
                ListItemType.FEED_TITLE_HEADER -> ViewType.FEED_TITLE_HEADER.ordinal
                ListItemType.SECTION_HEADER -> ViewType.SECTION_HEADER.ordinal
                ListItemType.SMALL_LIST_ITEMS_HEADER -> ViewType.SMALL_ITEMS_LIST_HEADER.ordinal
                ListItemType.ARTICLE -> {
                    // Articles get their type from the layouter, the same call binding makes, so
                    // creation and binding agree.
                    layouter.getViewTypeForArticle(listItem.item as NewsArticle).ordinal
                }
                ListItemType.VISUAL_GROUP_ROW_BREAKER -> ViewType.VISUAL_GROUP_ROW_BREAKER.ordinal
                ListItemType.AD -> ViewType.AD.ordinal
            }
        }

        // Reached only if listItems is null when read inside the safe call. The compiler also
        // needs a return after the let.
        return -1
    }

    /**
     * Before any content is set, the list is null and the adapter reports no rows.
     */
    override fun getItemCount() = this.listItems?.size ?: 0

    /**
     * Releases per-item resources when RecyclerView recycles a holder. The article image loader is
     * invalidated. The ad container is emptied, because an Android View can have only one parent
     * and adding the same ad view to another container would otherwise throw.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is NewsGridArticleItemViewHolder -> {
                holder.imageLoader?.invalidate()
            }

            is BannerAdViewHolder -> {
                holder.adContainerView.removeAllViews()
            }
        }
    }

    /**
     * item must be non-null. An article without a kicker colour (or a transparent one) takes the
     * style's.
     */
    private fun kickerColor(item: NewsArticle?, cellStyle: NewsListCellStyle): Int {
        return item!!.kickerColor()?.takeIf { it != Color.TRANSPARENT } ?: cellStyle.kickerStyle.color
    }

    /**
     * Uses the same fallback rule as kickerColor, for status labels. For example, an article with
     * no label colour gets the style's statusLabelStyle colour.
     */
    private fun statusLabelColor(item: NewsArticle, cellStyle: NewsListCellStyle): Int {
        return item.statusLabelColor()?.takeIf { it != Color.TRANSPARENT } ?: cellStyle.statusLabelStyle.color
    }

    /**
     * The id is the position, so an id belongs to a slot in the list, not to a particular article
     * or ad.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
