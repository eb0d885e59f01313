/*
 * Gives GridLayoutManager the span count for each item, looked up from NewsListColumnLayouter
 * using only the item's view type from NewsListAdapter.
 */
package fi.selbenix.maggio.library.news.layouts

import androidx.recyclerview.widget.GridLayoutManager

import fi.selbenix.maggio.library.news.NewsListAdapter

class NewsListSpanSizeLookup(private val newsListAdapter: NewsListAdapter, private val layouter: NewsListColumnLayouter) :
    GridLayoutManager.SpanSizeLookup() {
    init {
        // Span indexes are cached because span sizes depend only on view types.
        isSpanIndexCacheEnabled = true
    }

    override fun getSpanSize(position: Int): Int {
        val type = newsListAdapter.getItemViewType(position)
        return layouter.getSpanSizeForViewType(type)
    }
}
