/*
 * Turns a flat list of news items into the rows a news list adapter shows, and answers layout
 * questions about those rows. createListItems filters the items, splits them into sections by
 * article section title, lets the caller rearrange each section, and then emits header,
 * row-breaker, article and ad rows in order. The other functions decide which view types span the
 * full width, whether one column is used, and how much extra spacing a row breaker gets after
 * small list cells.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsItemType
import fi.selbenix.maggio.library.news.NewsListAdapter.ListItemType
import fi.selbenix.maggio.library.news.NewsListAdapter.NewsListItem
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsItemSection
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListColumnsLayoutStyle

internal fun createListItems(
    marrowItems: List<NewsItem>?,
    feedTitle: String?,
    showSectionHeaders: Boolean,
    articlesRearranger: (NewsItemSection) -> NewsItemSection
): List<NewsListItem> {
    val filteredItems = filterItems(marrowItems)
    val listItems = mutableListOf<NewsListItem>()

    // A non-null feed title always becomes the very first row.
    feedTitle?.let { listItems.add(NewsListItem(ListItemType.FEED_TITLE_HEADER, feedTitle)) }

    // Each section goes through the caller's rearranger, and its title and items are copied into a
    // new section.
    val itemSections = createDefaultSectionsFromItems(filteredItems)?.map {
        val section = articlesRearranger(it)
        NewsItemSection(section.title, section.items)
    }

    // Null input gives no sections, so the result holds at most the feed title row.
    val sections = itemSections ?: mutableListOf<NewsItemSection>()

    // The first section never gets a header row, and later ones get one only when
    // showSectionHeaders is set.
    sections.forEachIndexed { index, section ->
        if (index != 0 && showSectionHeaders) {
            listItems.add(NewsListItem(ListItemType.SECTION_HEADER, section.title))
        }

        val items = section.items.iterator()

        var previousGroupTitle: String? = null
        var previousArticleLayoutStyleType = NewsListCellLayoutStyle.NONE
        items.forEach { item ->
            if (item !is NewsArticle || item.listLayoutStyleType != previousArticleLayoutStyleType) {
                listItems.add(NewsListItem(ListItemType.VISUAL_GROUP_ROW_BREAKER, "line breaker"))
                previousGroupTitle = null
            }

            when (item) {
                is NewsArticle -> {
                    previousArticleLayoutStyleType = item.listLayoutStyleType

                    // A small-group header is added only for SMALL_GROUP_ITEM articles whose group
                    // title differs from the previous one; for example, titles "A", "A", "B" give
                    // header A, two articles, then header B and one article.
                    item.listGroupTitle?.takeIf {
                        it != previousGroupTitle
                    }?.takeIf { item.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM }?.let {
                        listItems.add(NewsListItem(ListItemType.SMALL_LIST_ITEMS_HEADER, item.listGroupTitle!!))
                    }

                    // An article with no group title keeps the previous title, so "A", null, "A"
                    // does not repeat the header.
                    previousGroupTitle = item.listGroupTitle ?: previousGroupTitle
                    listItems.add(NewsListItem(ListItemType.ARTICLE, item))
                }
                is NewsBannerAd -> {
                    // Resetting to NONE means the next article always starts a new visual group.
                    previousArticleLayoutStyleType = NewsListCellLayoutStyle.NONE
                    listItems.add(NewsListItem(ListItemType.AD, item))
                }
            }
        }
    }

    return listItems
}

/**
 * Keeps every ad and each article whose list style is not NONE; null input gives null.
 */
internal fun filterItems(marrowItems: List<NewsItem>?) = marrowItems?.filter {
    when (it.itemType) {
        // The cast relies on the ARTICLE item type always being a NewsArticle.
        NewsItemType.ARTICLE -> (it as NewsArticle).listLayoutStyleType != NewsListCellLayoutStyle.NONE
        NewsItemType.NEWS_BANNER_AD -> true
    }
}

internal fun createDefaultSectionsFromItems(marrowItems: List<NewsItem>?): List<NewsItemSection>? {
    return marrowItems?.let {
        val itemSections = mutableListOf<NewsItemSection>()
        val items = mutableListOf<NewsItem>()

        var sectionName: String? = null
        (0 until it.count()).forEach { i ->
            val item = it[i]
            when (item.itemType) {
                NewsItemType.ARTICLE -> {
                    item as NewsArticle
                    // A section is flushed only when a non-empty name was already set, so items
                    // before the first titled article join that first titled section. For example,
                    // A("News"), Ad, B("News"), C("Sports") gives News[A, Ad, B] and Sports[C].
                    if (item.sectionTitle != sectionName) {
                        if (!sectionName.isNullOrEmpty()) {
                            itemSections.add(
                                NewsItemSection(
                                    title = sectionName!!,
                                    items = items.toList()
                                )
                            )
                            items.clear()
                        }
                        sectionName = item.sectionTitle
                    }

                    items.add(item)
                }
                // Ads carry no section title and stay in the section that is currently open.
                NewsItemType.NEWS_BANNER_AD -> {
                    items.add(item)
                }
            }
        }

        // Leftover items become the last section, titled "" if no article ever set a name.
        if (items.isNotEmpty()) {
            itemSections.add(
                NewsItemSection(
                    title = sectionName ?: "",
                    items = items.toList()
                )
            )
        }

        return itemSections.toList()
    }
}

/**
 * These view types take a full row in the grid.
 */
internal fun isFullWidthCellViewType(viewType: ViewType) =
    viewType == ViewType.TOP_IMAGE ||
            viewType == ViewType.TOP_IMAGE_REDUCED_WIDTH ||
            viewType == ViewType.BIG_RIGHT_HALF_IMAGE ||
            viewType == ViewType.TOP_IMAGE_OVERLAY ||
            viewType == ViewType.RIGHT_IMAGE_OVERLAY ||
            viewType == ViewType.SECTION_HEADER ||
            viewType == ViewType.FEED_TITLE_HEADER ||
            viewType == ViewType.SMALL_ITEMS_LIST_HEADER ||
            viewType == ViewType.BIG_TEXT_ONLY ||
            viewType == ViewType.VISUAL_GROUP_ROW_BREAKER ||
            viewType == ViewType.FULL_WIDTH_TEXT ||
            viewType == ViewType.AD

/**
 * A resource flag can force a single column whatever the configuration says.
 */
internal fun shouldUseSingleColumnLayout(
    context: Context,
    configuration: NewsListDisplayConfiguration
) = context.resources.getBoolean(R.bool.m_use_single_column_in_news_list) ||
        configuration.listLayoutColumnsStyle == NewsListColumnsLayoutStyle.SINGLE_COLUMN

// View types are passed as the ordinals of ViewType.
internal fun additionalSpacingBetweenViewGroups(
    viewType: Int,
    previousViewType: Int,
    nextViewType: Int,
    context: Context
): Int {
    // Only row breakers get extra spacing, as a pixel size read from a dimension resource. Every
    // other view type gets 0.
    return if (viewType == ViewType.VISUAL_GROUP_ROW_BREAKER.ordinal && viewTypesRequireAdditionalSpacing(
            previousViewType, nextViewType
        )
    ) {
        context.resources.getDimensionPixelSize(R.dimen.m_list_small_items_group_bottom_spacing)
    } else {
        0
    }
}

/**
 * This is true only right after a SMALL_LIST run. For example, SMALL_LIST followed by TOP_IMAGE
 * gives true, but SMALL_LIST followed by SECTION_HEADER gives false.
 */
internal fun viewTypesRequireAdditionalSpacing(
    previousViewType: Int,
    nextViewType: Int
) = previousViewType == ViewType.SMALL_LIST.ordinal &&
        nextViewType != ViewType.SMALL_LIST.ordinal &&
        nextViewType != ViewType.FEED_TITLE_HEADER.ordinal &&
        nextViewType != ViewType.SECTION_HEADER.ordinal
