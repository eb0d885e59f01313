/*
 * Describes the list behind the article swiper, whose entries mix articles and slot ads, along
 * with its table-of-contents sections. Event values report a general state update, a single
 * removal by index, or the index range of added entries.
 */
package fi.selbenix.maggio.library.news

internal interface NewsArticleFragmentArticles {
    val sections: List<TocViewEntry>

    fun entries(): List<SwiperEntry>

    fun tabIdForArticle(article: NewsArticle): String

    fun removeEntry(index: Int)

    fun didShowEntryAt(index: Int)

    sealed class SwiperEntry {
        data class Article(val article: NewsArticleIdentification, val topSectionName: String) : SwiperEntry()
        data class SlotAd(val slotName: String) : SwiperEntry()
    }

    sealed class Event {
        object StateUpdated : Event()
        data class EntryRemoved(val index: Int) : Event()
        data class EntriesAdded(val indexes: IntRange) : Event()
    }
}
