package fi.selbenix.maggio.library.news.layouts

import android.graphics.Rect
import android.view.View
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter.NewsListItem
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType

/**
 * Lays out the older news list (NewsFragment) in columns: turns the feed's items into list items,
 * picks each article's cell type, and gives the grid its span count, the cells' margins and the
 * separators between them. View types are passed as ViewType ordinals where they are Ints.
 */
interface NewsListColumnLayouter {
    fun createListItems(sections: List<NewsItem>?, downloadTimestamp: String?): List<NewsListItem>

    fun getSpanCount(): Int

    fun getSpanSizeForViewType(viewTypeInt: Int): Int

    /** The margins of [cell], a cell of [viewType] between cells of [previousType] and [nextType]. */
    fun getCellMargins(cell: View, viewType: ViewType, previousType: Int, nextType: Int): Rect

    fun horizontalPadding(): Int

    fun getViewTypeForArticle(article: NewsArticle): ViewType

    fun horizontalPaddingForSeparator(viewType: Int): Int

    fun viewTypeNeedsBottomDivider(cellType: Int, nextCellType: Int, nextNextCellType: Int): Boolean

    fun articleIsSuitableForPlaceholderImage(article: NewsArticle): Boolean

    fun getInnerPaddingForSmallItems(): Int
}
