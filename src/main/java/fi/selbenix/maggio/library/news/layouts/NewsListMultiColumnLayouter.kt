/*
 * Arranges news articles in a grid of one or two columns, with the choice depending on the current
 * available width. createListItems hands rearrangeArticlesInSection to the shared item builder,
 * and that step reorders a section in three passes. First, runs of small group items are
 * transposed so they read down the columns. Next, small articles are moved so that neighbours
 * whose image presence matches sit together. Last, an article with an image is moved ahead of one
 * without. Span counts, margins, padding and view types all come from the same width thresholds,
 * which are read afresh from availableWidth on every call.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter.NewsListItem
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType.FULL_WIDTH_TEXT
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType.SMALL_LIST
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsItemSection
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

import kotlin.math.floor
import kotlin.math.min

/**
 * availableWidth is compared directly against the dp constants below and is called again by every
 * helper rather than cached.
 */
internal class NewsListMultiColumnLayouter(
    private val context: Context,
    private val availableWidth: () -> Int,
    private val newsListDisplayConfiguration: NewsListDisplayConfiguration,
) : NewsListColumnLayouter {

    companion object {
        /**
         * Widths up to 320 dp give a single span. Widths up to 500 dp count as compact, with a
         * narrower gutter and overlay-on-top medium cells. Widths above 900 dp enable the wide
         * big-article cells.
         */
        private const val SUPER_COMPACT_PHONE_WIDTH_DP = 320
        private const val COMPACT_PHONE_WIDTH_DP = 500
        private const val SUPERWIDE_PHONE_WIDTH_DP = 900

        /**
         * Content is capped at this width: horizontalPadding centres it once the width exceeds
         * this value plus two gutters.
         */
        private const val FULL_WIDTH_DP = 840
        private const val COMPACT_PHONE_GUTTER_WIDTH_DP = 20
        private const val SUPERWIDE_GUTTER_WIDTH_DP = 32

        /**
         * Title length, in characters, above which a big article on a superwide screen falls back
         * to TOP_IMAGE_REDUCED_WIDTH.
         */
        private const val MAX_WIDTH_BEFORE_CONSIDERING_SINGLE_COLUMN = 50
    }

    private fun isSuperCompact() = availableWidth() <= SUPER_COMPACT_PHONE_WIDTH_DP
    private fun isCompact() = availableWidth() <= COMPACT_PHONE_WIDTH_DP
    private fun isSuperwide() = availableWidth() > SUPERWIDE_PHONE_WIDTH_DP
    /**
     * The gutter is 20 dp at compact widths and 32 dp otherwise; getCellMargins splits it between
     * two neighbouring cells.
     */
    private fun gutterWidth() = floor(if (isCompact()) COMPACT_PHONE_GUTTER_WIDTH_DP.toFloat() else SUPERWIDE_GUTTER_WIDTH_DP.toFloat())

    private fun titleRequiresSingleColumn(title: String?): Boolean {
        return title == null || title.length > MAX_WIDTH_BEFORE_CONSIDERING_SINGLE_COLUMN
    }

    override fun createListItems(
        sections: List<NewsItem>?,
        downloadTimestamp: String?,
    ): List<NewsListItem> {
        // Passes rearrangeArticlesInSection as the section transform, where the single-column
        // layouter passes an identity.
        return createListItems(
            sections,
            downloadTimestamp,
            newsListDisplayConfiguration.showSectionTitles,
            ::rearrangeArticlesInSection,
        )
    }

    /**
     * Transposition returns a new list, and the next two passes mutate that list in place, so they
     * work on the column-interleaved order.
     */
    private fun rearrangeArticlesInSection(section: NewsItemSection): NewsItemSection {
        val items = section.items.toMutableList()

        val transposedItems = transposeArticlesInItemsList(items)

        groupSimilarSmallArticlesToBeAdjacent(transposedItems)
        swapSmallArticlesIfLeftmostCanHaveImage(transposedItems)

        return NewsItemSection(section.title, transposedItems)
    }

    /**
     * For each small article that is not pairable with its neighbour, this looks one or two places
     * further for a pairable partner and pulls it next to the first. Example: small A (image), B
     * (no image), C (image) becomes A, C, B, and scanning resumes at B. The loop bound keeps i + 2
     * inside the list, so lists of fewer than three items are untouched.
     */
    private fun groupSimilarSmallArticlesToBeAdjacent(items: MutableList<NewsItem>) {
        var i = 0
        while (i < items.size - 2) {
            val firstArticle = items[i]

            if (firstArticle is NewsArticle && firstArticle.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                // Find the next small article and check if it looks the same as the leftmost article
                val i1 = i + 1
                val secondArticle = items[i1]

                if (secondArticle is NewsArticle && secondArticle.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                    if (!articlesArePairable(firstArticle, secondArticle)) {
                        // Find the next small article and check if it looks the same as the leftmost article
                        val i2 = i + 2
                        val thirdArticle = items[i2]

                        if (thirdArticle is NewsArticle && thirdArticle.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {

                            if (articlesArePairable(firstArticle, thirdArticle)) {
                                // swap the rightmost and the next article
                                items[i1] = thirdArticle
                                items[i2] = secondArticle

                                // Prefer pairing leftmost and rightmost images, skipping the next item
                                i = i2
                                // The partner now sits at i1, so scanning resumes at i2, where the
                                // displaced article is.
                                continue
                            } else if (i < items.size - 3) {
                                val i3 = i + 3
                                val fourthArticle = items[i3]

                                if (fourthArticle is NewsArticle && fourthArticle.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                                    if (articlesArePairable(firstArticle, fourthArticle)) {
                                        // Rotates three items: the fourth moves up to i1, while
                                        // the second and third each shift one place back and keep
                                        // their relative order.
                                        items[i1] = fourthArticle
                                        items[i2] = secondArticle
                                        items[i3] = thirdArticle

                                        // Prefer pairing leftmost and rightmost images
                                        i = i2
                                        continue
                                    }
                                }
                            }
                        }
                    } else {

                        // it already pairs with the item on the left, so look at the next section starting from the rightmost
                        i = i1
                        continue
                    }
                }
            }
            // Reached when the first article is not small or no pairable partner was found, so it
            // stays unpaired.
            i++
        }
    }

    /**
     * For two adjacent small articles that are not pairable, the one with a headline image is put
     * first. Example: B (no image), C (image) becomes C, B, and both are skipped. Otherwise the
     * scan advances by one.
     */
    private fun swapSmallArticlesIfLeftmostCanHaveImage(items: MutableList<NewsItem>) {
        var i = 0
        while (i < items.size - 1) {
            val leftArticle = items[i]

            if (leftArticle is NewsArticle && leftArticle.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                val i1 = i + 1
                val rightArticle = items[i1]

                if (rightArticle is NewsArticle && rightArticle.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                    if (articlesArePairable(leftArticle, rightArticle)) {
                        // Already a matching pair, continue after it
                        i += 2
                        continue
                    }
                    // Move the article with an image to the left column
                    if (leftArticle.headlineImageUrl == null && rightArticle.headlineImageUrl != null) {
                        items[i] = rightArticle
                        items[i1] = leftArticle
                        i += 2
                        continue
                    }
                }
            }
            i++
        }
    }

    private fun transposeArticlesInItemsList(items: List<NewsItem>): MutableList<NewsItem> {
        // Currently only small group items are transposed in multi column layout.
        return transposeSmallGroupItems(items)
    }

    /**
     * Buffers runs of SMALL_GROUP_ITEM articles in groupStack and flushes each run through
     * transpose. A run ends at any other article, which is written after the flushed run. It also
     * ends at a group item whose non-null listGroupTitle differs from the previous article's; a
     * null title continues the run. Non-article items are appended directly and reset the
     * remembered title, and anything still buffered is flushed at the end.
     */
    private fun transposeSmallGroupItems(items: List<NewsItem>): MutableList<NewsItem> {
        val result = mutableListOf<NewsItem>()

        val groupStack = mutableListOf<NewsArticle>()
        var previousArticleListGroupTitle: String? = null
        for (item in items) {
            if (item.itemType == NewsItem.NewsItemType.ARTICLE) {
                // The cast throws ClassCastException if an ARTICLE item is not a NewsArticle.
                val article = item as NewsArticle
                if (article.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM) {
                    if (article.listGroupTitle != null && article.listGroupTitle != previousArticleListGroupTitle) {
                        result.addAll(transpose(groupStack))
                        groupStack.clear()
                    }
                    groupStack.add(article)
                } else {
                    result.addAll(transpose(groupStack))
                    groupStack.clear()
                    result.add(article)
                }
                previousArticleListGroupTitle = article.listGroupTitle
            } else {
                result.add(item)
                previousArticleListGroupTitle = null
            }
        }
        result.addAll(transpose(groupStack))

        return result
    }

    /**
     * Reorders a run so that a two-column grid filled row by row shows the first half down the
     * left column and the rest down the right. Example: a, b, c, d, e splits into a, b, c and d,
     * e, and comes out as a, d, b, e, c, giving rows (a, d), (b, e), (c). An empty list yields an
     * empty list.
     */
    private fun transpose(articles: List<NewsArticle>): List<NewsArticle> {
        val leftColumnItemCount = (articles.size / 2) + (articles.size % 2)
        val result = mutableListOf<NewsArticle>()
        val leftColumn = articles.subList(0, leftColumnItemCount)
        val rightColumn = articles.subList(leftColumnItemCount, articles.size)
        var i = 0
        while (i < min(leftColumn.size, rightColumn.size)) {
            result.add(leftColumn[i])
            result.add(rightColumn[i])
            i++
        }
        if (i < leftColumn.size) {
            result.add(leftColumn[i])
        }
        return result
    }

    override fun getSpanCount(): Int {
        return if (isSuperCompact()) 1 else 2
    }

    /**
     * Full-width view types span every column and all other types take one. An ordinal outside
     * ViewType.values() throws, and the catch turns that into a span of 1.
     */
    override fun getSpanSizeForViewType(viewTypeInt: Int): Int {
        return try {
            if (isFullWidthCellViewType(ViewType.values().get(viewTypeInt))) getSpanCount() else 1
        } catch (e: Exception) {
            1
        }
    }

    /**
     * Articles pair only when both are SMALL and either both have a headline image URL or both
     * lack one; the URLs themselves are not compared.
     */
    private fun articlesArePairable(firstArticle: NewsArticle, secondArticle: NewsArticle): Boolean {
        val hasSameImage = (firstArticle.headlineImageUrl != null) == (secondArticle.headlineImageUrl != null)

        val isSmall = firstArticle.listLayoutStyleType == NewsListCellLayoutStyle.SMALL &&
            secondArticle.listLayoutStyleType == NewsListCellLayoutStyle.SMALL

        return hasSameImage && isSmall
    }

    override fun getCellMargins(cellView: View, viewType: ViewType, sectionIndex: Int, listItemIndex: Int): Rect {
        // The cast requires a GridLayoutManager and runs before the branch, so it applies to
        // full-width cells too.
        val viewParams = cellView.layoutParams as GridLayoutManager.LayoutParams
        if (isFullWidthCellViewType(viewType)) {
            // A full span item, between item rows add additional spacing.
            val bottomSpacing = additionalSpacingBetweenViewGroups(viewType.ordinal, sectionIndex, listItemIndex, context)
            return Rect(0, 0, 0, bottomSpacing)
        } else {
            // In all other cases do not add spacing, just margin for a two column view.
            val horizontalPadding = horizontalPadding()

            // Even for super compact need to set an equal gutter between cells. The padding should be different.
            val gutterWidth = gutterWidth()
            // Each cell gets the outer padding on its outside edge and half the gutter on its
            // inner edge, so the gap between columns is one full gutter. Example: at 600 dp the
            // gutter is 32 dp, which gives 16 dp on each side of the split. Any other span index
            // gets no margins.
            return when (viewParams.spanIndex) {
                0 -> { // left column
                    Rect(horizontalPadding, 0, Helpers.convertDpToPixels(context, gutterWidth / 2).toInt(), 0)
                }
                1 -> { // right column
                    Rect(Helpers.convertDpToPixels(context, gutterWidth / 2).toInt(), 0, horizontalPadding, 0)
                }
                else -> Rect()
            }
        }
    }

    /**
     * Above 840 dp plus two gutters, the padding centres an 840 dp block; below that, one gutter
     * is used. Example: at 1000 dp with a 32 dp gutter, 1000 > 904, so the padding is (1000 - 840)
     * / 2 = 80 dp. Compact widths never pass the threshold, so they always get 20 dp.
     */
    override fun horizontalPadding(): Int {
        val maxWidth = FULL_WIDTH_DP
        val maxWidthFloat = maxWidth.toFloat()
        val gutterWidll = gutterWidth()
        val width = availableWidth().toFloat()
        val horizontalPadding: Float = if (width > gutterWidll * 2 + maxWidthFloat) {
            (width - maxWidthFloat) / 2
        } else {
            gutterWidll
        }
        return Helpers.convertDpToPixels(context, horizontalPadding).toInt()
    }

    /**
     * A BIG article with a null or empty image URL is always text only. On superwide screens, a
     * title that is null or longer than 50 characters gets the reduced-width top image instead of
     * the right-half image. Unlisted styles fall back to TOP_IMAGE.
     */
    override fun getViewTypeForArticle(article: NewsArticle): ViewType {
        return when (article.listLayoutStyleType) {
            NewsListCellLayoutStyle.BIG -> {
                if (article.headlineImageUrl.isNullOrEmpty()) {
                    ViewType.BIG_TEXT_ONLY
                } else if (isSuperwide() && titleRequiresSingleColumn(article.title)) {
                    ViewType.TOP_IMAGE_REDUCED_WIDTH
                } else if (isSuperwide()) {
                    ViewType.BIG_RIGHT_HALF_IMAGE
                } else {
                    ViewType.TOP_IMAGE
                }
            }
            NewsListCellLayoutStyle.MEDIUM -> {
                if (isCompact()) {
                    ViewType.TOP_IMAGE_OVERLAY
                } else {
                    ViewType.RIGHT_IMAGE_OVERLAY
                }
            }
            NewsListCellLayoutStyle.SMALL -> {
                when (article.imagePosition) {
                    NewsArticle.ImagePosition.START, NewsArticle.ImagePosition.END -> ViewType.SMALL_TOP_IMAGE
                    NewsArticle.ImagePosition.LEFT, NewsArticle.ImagePosition.RIGHT -> ViewType.SMALL_LEFT_RIGHT_IMAGE
                }
            }
            NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> ViewType.SMALL_LIST
            NewsListCellLayoutStyle.TEXT_ONLY -> ViewType.FULL_WIDTH_TEXT
            else -> ViewType.TOP_IMAGE
        }
    }

    /**
     * Separators under full-width text rows are indented by the content padding; all other types
     * get none.
     */
    override fun horizontalPaddingForSeparator(viewType: Int): Int {
        if (viewType == FULL_WIDTH_TEXT.ordinal) {
            return horizontalPadding()
        }

        return 0 // By default, no indent.
    }

    /**
     * A divider is requested only when this cell and the next two all share one type, either
     * SMALL_LIST or FULL_WIDTH_TEXT; the single-column layouter needs only two in a row.
     */
    override fun viewTypeNeedsBottomDivider(cellType: Int, nextCellType: Int, nextNextCellType: Int): Boolean {
        if (cellType == SMALL_LIST.ordinal &&
            nextCellType == SMALL_LIST.ordinal &&
            nextNextCellType == SMALL_LIST.ordinal
        ) {
            return true
        }

        if (cellType == FULL_WIDTH_TEXT.ordinal &&
            nextCellType == FULL_WIDTH_TEXT.ordinal &&
            nextNextCellType == FULL_WIDTH_TEXT.ordinal
        ) {
            return true
        }

        return false
    }

    override fun articleIsSuitableForPlaceholderImage(article: NewsArticle): Boolean {
        return article.listLayoutStyleType == NewsListCellLayoutStyle.SMALL
    }

    override fun getInnerPaddingForSmallItems(): Int {
        return 0
    }
}
