/*
 * Works out the size, in dp, at which a news article's front image should be fetched, based on how
 * the tab shows its feed. The public methods read the display size, pick one width and pass it to
 * sizeForScreenWidth, which branches on the layout type. Embedded and latest-issues layouts get a
 * fixed size. The full-page layout asks a single- or multi-column layouter for the article's view
 * type and sizes the image from that type's share of the width, with 0x0 for types that have no
 * size here.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue

import com.timesunion.newsapp.R

import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.layouts.NewsListMultiColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSingleColumnLayouter
import fi.selbenix.maggio.library.news.layouts.shouldUseSingleColumnLayout
import fi.selbenix.maggio.library.ui.ImageLoading

import kotlin.math.max

class NewsFeedFrontImagesSizeCalculator(
    val context: Context,
    val tabConfiguration: TabConfiguration,
) {
    enum class LayoutType {
        LATEST_ISSUES_PAGE,
        EMBEDDED,
        FULL_PAGE,
    }

    /**
     * A set mainProductTags wins over every other field. FULL_PAGE needs a feed config and neither
     * productTags nor productTag, and any other combination, including no feed config at all,
     * falls back to EMBEDDED.
     */
    private fun layoutType(): LayoutType = if (tabConfiguration.mainProductTags != null) {
        LayoutType.LATEST_ISSUES_PAGE
    } else if (tabConfiguration.newsFeedConfig != null &&
        tabConfiguration.productTags == null &&
        tabConfiguration.productTag == null
    ) {
        LayoutType.FULL_PAGE
    } else {
        LayoutType.EMBEDDED
    }

    /*
        width in dp
     */
    private fun sizeForEmbeddedLayout(): IntSize = IntSize(150, (150 * 0.75f).toInt())

    /**
     * Same fixed size as the embedded layout: 150 wide and 150 * 0.75 = 112.5, truncated to 112
     * high.
     */
    private fun sizeForLatestIssuePageLayout(): IntSize = IntSize(150, (150 * 0.75f).toInt())

    private fun sizeForFullPageLayout(
        article: NewsArticle,
        screenWidth: Int,
    ): IntSize {
        val listConfig = tabConfiguration.newsFeedConfig?.listConfiguration
        val displayConfiguration = listConfig?.listDisplayConfig
        // Throws IllegalStateException when the display config is missing; the FULL_PAGE check in
        // layoutType ensures a feed config exists, but not its listConfiguration.
        checkNotNull(displayConfiguration) { "no news list configuration" }

        return if (shouldUseSingleColumnLayout(context, displayConfiguration)) {
            sizeForSingleColumnFullPageLayout(
                article,
                screenWidth,
                displayConfiguration,
            )
        } else {
            sizeForMultiColumnFullPageLayout(
                article,
                screenWidth,
                displayConfiguration,
            )
        }
    }

    private fun sizeForSingleColumnFullPageLayout(
        article: NewsArticle,
        screenWidth: Int,
        displayConfiguration: NewsListDisplayConfiguration,
    ): IntSize {
        // The image spans the width minus padding on both sides, e.g. 360 with a padding of 20
        // leaves 320.
        val padding = NewsListSingleColumnLayouter.padding(screenWidth)
        val width = screenWidth - padding * 2
        // The layouter gets a supplier that returns the passed width, so its view-type choice
        // follows the width being sized for rather than the live screen.
        val layouter = NewsListSingleColumnLayouter(
            context,
            { screenWidth },
            displayConfiguration,
        )
        val type = layouter.getViewTypeForArticle(article)
        // view types are matched by their position in NewsListAdapter.ViewType
        return when (type.ordinal) {
            3,
            5,
            6,
            -> {
                // Full content width, with the height derived by dividing by 1.78: 320 / 1.78 =
                // 179.8, truncated to 179.
                val height = width / 1.78
                IntSize(width, height.toInt())
            }
            7 -> {
                // A quarter of the content width: 320 * 0.25 = 80 wide, and 80 / 1.78 = 44.9, so
                // 44 high.
                val smallWidth = (width * 0.25).toInt()
                IntSize(smallWidth, (smallWidth / 1.78).toInt())
            }
            else -> IntSize(0, 0)
        }
    }

    private fun sizeForMultiColumnFullPageLayout(
        article: NewsArticle,
        screenWidth: Int,
        displayConfiguration: NewsListDisplayConfiguration,
    ): IntSize {
        val layouter = NewsListMultiColumnLayouter(
            context,
            { screenWidth },
            displayConfiguration,
        )
        val type = layouter.getViewTypeForArticle(article)
        val spanCount = layouter.getSpanCount()
        // The item covers spanSize of spanCount equal columns: an 800 width with 4 columns and a
        // span size of 2 gives 200 per column and 400 for the item.
        val spanSize = layouter.getSpanSizeForViewType(type.ordinal)

        val singleItemWidth = screenWidth / spanCount.toFloat()
        val itemWidthTotal = spanSize * singleItemWidth

        // view types are matched by their position in NewsListAdapter.ViewType
        return when (type.ordinal) {
            3 -> {
                // Whole item width: 400 gives 400 / 1.78 = 224.7, truncated to 224 high.
                val height = (itemWidthTotal / 1.78).toInt()
                IntSize(itemWidthTotal.toInt(), height)
            }
            7 -> {
                // A quarter of half the item width: 400 gives 50 wide and 28 high.
                val imageWidth = (itemWidthTotal / 2f) * 0.25
                val imageHeight = imageWidth / 1.78
                IntSize(imageWidth.toInt(), imageHeight.toInt())
            }
            6 -> {
                val imageWidth = itemWidthTotal / 2
                val imageHeight = imageWidth / 1.78
                IntSize(imageWidth.toInt(), imageHeight.toInt())
            }
            9 -> {
                val imageWidth = itemWidthTotal / 2
                val imageHeight = imageWidth / 1.78
                IntSize(imageWidth.toInt(), imageHeight.toInt())
            }
            4 -> {
                val imageWidth = itemWidthTotal - layouter.horizontalPadding() * 2
                val imageHeight = imageWidth / 1.78
                IntSize(imageWidth.toInt(), imageHeight.toInt())
            }
            10 -> {
                val typedValue = TypedValue()
                context.resources.getValue(
                    R.dimen.m_list_news_right_image_overlay_width_float,
                    typedValue,
                    true,
                )
                // The width is a float dimension resource applied to the whole screen width rather
                // than the item's width; a value of 0.3 on 800 would give 240 by 134.
                val imageWidth = typedValue.float * screenWidth
                val imageHeight = imageWidth / 1.78
                IntSize(imageWidth.toInt(), imageHeight.toInt())
            }
            else -> IntSize(0, 0)
        }
    }

    private fun sizeForScreenWidth(article: NewsArticle, screenWidth: Int): IntSize {
        return when (layoutType()) {
            NewsFeedFrontImagesSizeCalculator.LayoutType.EMBEDDED -> sizeForEmbeddedLayout()
            NewsFeedFrontImagesSizeCalculator.LayoutType.LATEST_ISSUES_PAGE -> sizeForLatestIssuePageLayout()
            NewsFeedFrontImagesSizeCalculator.LayoutType.FULL_PAGE -> sizeForFullPageLayout(
                article,
                screenWidth,
            )
        }
    }

    fun maxSizeForFrontImage(article: NewsArticle): IntSize {
        // Uses the longer display side, so the size is large enough for the widest width the
        // layout can reach in either orientation.
        val displaySize: IntSize = ImageLoading.displaySizeDP(context)

        return sizeForScreenWidth(
            article,
            max(displaySize.width, displaySize.height),
        )
    }

    fun currentSizeForFrontImage(article: NewsArticle): IntSize {
        val displaySize: IntSize = ImageLoading.displaySizeDP(context)
        // Takes the display width in portrait and the display height otherwise, then sizes the
        // image for that single width.
        val width = if (context.resources.configuration.orientation ==
            Configuration.ORIENTATION_PORTRAIT
        ) {
            displaySize.width
        } else {
            displaySize.height
        }

        return sizeForScreenWidth(article, width)
    }
}
