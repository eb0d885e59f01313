/*
 * Lays out news articles in a single column. The shared item builder receives an identity
 * transform, so section order is kept, and every cell spans the one column. Horizontal margins
 * depend on width and on whether small top-image items are drawn full width. When they are, the
 * horizontal padding moves from the cell margins to getInnerPaddingForSmallItems.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import android.graphics.Rect
import android.view.View

import com.timesunion.newsapp.R

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter.NewsListItem
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType.FULL_WIDTH_TEXT
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType.SMALL_LIST
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType.SMALL_TOP_IMAGE
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

internal class NewsListSingleColumnLayouter(
    private val context: Context,
    private val availableWidth: () -> Int,
    private val newsListDisplayConfiguration: NewsListDisplayConfiguration,
) : NewsListColumnLayouter {
    companion object {
        const val MAX_WIDTH_DP = 600
        private const val RELATIVE_PADDING_FACTOR = 0.15f
        /**
         * Returns 15% of the width once it exceeds 600, else 0, in the same unit as the input.
         * Example: 800 gives 120, while 600 gives 0.
         */
        fun padding(width: Int): Int {
            return if (width > MAX_WIDTH_DP) {
                (width * RELATIVE_PADDING_FACTOR).toInt()
            } else {
                0
            }
        }

        /**
         * Example: a 2000 px width that Helpers.convertPixelsToDp turns into more than 600 dp
         * yields 300 px.
         */
        fun paddingInPixels(context: Context, width: Int): Int {
            val widthFloat = width.toFloat()
            // The threshold is in dp, the returned padding is in pixels
            return if (Helpers.convertPixelsToDp(context, widthFloat) > MAX_WIDTH_DP) {
                (widthFloat * RELATIVE_PADDING_FACTOR).toInt()
            } else {
                0
            }
        }

    }

    /**
     * True only when the configuration asks for full-width small-item images and the width is
     * under 600 dp.
     */
    private fun getUseFullWidthImagesForSmallItems(): Boolean {
        return newsListDisplayConfiguration.displayFullWidthImagesInSmallItemsSingleColumn && availableWidth() < MAX_WIDTH_DP
    }

    override fun createListItems(sections: List<NewsItem>?, downloadTimestamp: String?): List<NewsListItem> {
        return createListItems(sections, downloadTimestamp, newsListDisplayConfiguration.showSectionTitles) { it }
    }

    override fun getSpanCount(): Int {
        return 1
    }

    override fun getSpanSizeForViewType(viewTypeInt: Int): Int {
        return 1
    }

    /**
     * Horizontal margins are dropped for full-width types, at widths of 600 dp or more, and for
     * SMALL_TOP_IMAGE cells while full-width small images are on. All other cells get
     * horizontalPadding on both sides, and bottom spacing is added in both cases.
     */
    override fun getCellMargins(cellView: View, viewType: ViewType, sectionIndex: Int, listItemIndex: Int): Rect {
        val isFullWidthImageItem = getUseFullWidthImagesForSmallItems() && viewType == SMALL_TOP_IMAGE
        if (isFullWidthCellViewType(viewType) || availableWidth() >= MAX_WIDTH_DP || isFullWidthImageItem) {
            val bottomSpacing = additionalSpacingBetweenViewGroups(viewType.ordinal, sectionIndex, listItemIndex, context)
            return Rect(0, 0, 0, bottomSpacing)
        } else {
            val margin = horizontalPadding()
            return Rect(margin, 0, margin, additionalSpacingBetweenViewGroups(viewType.ordinal, sectionIndex, listItemIndex, context))
        }
    }
    
    override fun horizontalPadding(): Int {
        // getDimension returns pixels as a Float, which is truncated here.
        return context.resources.getDimension(R.dimen.m_list_news_horizontal_margin).toInt()
    }

    /**
     * Unlike the two-column mapping, MEDIUM is always the overlay-on-top cell, BIG ignores width
     * and title, and unlisted styles fall back to SMALL_TOP_IMAGE.
     */
    override fun getViewTypeForArticle(article: NewsArticle): ViewType {
        return when (article.listLayoutStyleType) {
            NewsListCellLayoutStyle.BIG -> {
                if (article.headlineImageUrl.isNullOrEmpty()) {
                    ViewType.BIG_TEXT_ONLY
                } else {
                    ViewType.TOP_IMAGE
                }
            }
            NewsListCellLayoutStyle.MEDIUM -> ViewType.TOP_IMAGE_OVERLAY
            NewsListCellLayoutStyle.SMALL -> {
                when (article.imagePosition) {
                    NewsArticle.ImagePosition.START, NewsArticle.ImagePosition.END -> ViewType.SMALL_TOP_IMAGE
                    NewsArticle.ImagePosition.LEFT, NewsArticle.ImagePosition.RIGHT -> ViewType.SMALL_LEFT_RIGHT_IMAGE
                }
            }
            NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> ViewType.SMALL_LIST
            NewsListCellLayoutStyle.TEXT_ONLY -> ViewType.FULL_WIDTH_TEXT
            else -> ViewType.SMALL_TOP_IMAGE
        }
    }

    override fun horizontalPaddingForSeparator(viewType: Int): Int {
        if (viewType == FULL_WIDTH_TEXT.ordinal) {
            return horizontalPadding()
        }

        return 0
    }

    /**
     * A divider is requested when this cell and the next are both SMALL_LIST or both
     * FULL_WIDTH_TEXT; nextNextCellType is ignored.
     */
    override fun viewTypeNeedsBottomDivider(cellType: Int, nextCellType: Int, nextNextCellType: Int): Boolean {
        if (cellType == SMALL_LIST.ordinal && nextCellType == SMALL_LIST.ordinal) {
            return true
        }

        if (cellType == FULL_WIDTH_TEXT.ordinal && nextCellType == FULL_WIDTH_TEXT.ordinal) {
            return true
        }

        return false
    }

    override fun articleIsSuitableForPlaceholderImage(article: NewsArticle): Boolean {
        return false
    }

    /**
     * This matches getCellMargins: when small top-image cells lose their outer margins, the same
     * horizontal padding is returned here instead.
     */
    override fun getInnerPaddingForSmallItems(): Int {
        if (getUseFullWidthImagesForSmallItems()) {
            return horizontalPadding()
        }
        return 0
    }
}
