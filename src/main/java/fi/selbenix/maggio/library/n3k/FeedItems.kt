package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.banner.NewsBannerAd

/** An article of the feed and its index among the feed's items (the key of layout modifiers). */
data class ArticleInfo(val article: NewsArticle, val originalIndex: Int)

/** A section title of the feed; type says what kind of title (for layout selection). */
data class TitleInfo(val title: String, val type: String? = null)

data class BannerAdInfo(val bannerAd: NewsBannerAd)

/** One entry of the feed, before layout. */
sealed class ItemInfo {
    /** The layout selector's name for the kind: "article", "title" or "bannerAd". */
    abstract val typeName: String

    data class Article(val info: ArticleInfo) : ItemInfo() {
        override val typeName: String get() = "article"
    }

    data class Title(val info: TitleInfo) : ItemInfo() {
        override val typeName: String get() = "title"
    }

    data class BannerAd(val info: BannerAdInfo) : ItemInfo() {
        override val typeName: String get() = "bannerAd"
    }

    companion object {
        /**
         * The feed's items in order: its articles (with their index among the feed's items) and
         * banner ads. An article whose list group title differs from the previous article's comes
         * after a title item (type "group") with that title.
         */
        fun fromFeed(feed: NewsFeed): List<ItemInfo> {
            val infos = mutableListOf<ItemInfo>()
            var groupTitle: String? = null
            feed.items.orEmpty().forEachIndexed { index, item ->
                when (item) {
                    is NewsArticle -> {
                        val title = item.listGroupTitle?.takeIf { it.isNotBlank() }
                        if (title != null && title != groupTitle) infos.add(Title(TitleInfo(title, "group")))
                        groupTitle = title
                        infos.add(Article(ArticleInfo(item, index)))
                    }
                    is NewsBannerAd -> infos.add(BannerAd(BannerAdInfo(item)))
                }
            }
            return infos
        }
    }
}

data class ArticleItem(val articleInfo: ArticleInfo, val styling: DisplayItem.Styling)

data class TitleItem(val titleInfo: TitleInfo, val styling: DisplayItem.Styling)

data class BannerAdItem(val bannerAdInfo: BannerAdInfo, val styling: DisplayItem.Styling)

/** A laid-out item of the feed: its root styling item, sized. */
sealed class SizedItem {
    abstract val styling: DisplayItem.Styling

    data class Article(val articleItem: ArticleItem) : SizedItem() {
        override val styling: DisplayItem.Styling get() = articleItem.styling
    }

    data class Title(val titleItem: TitleItem) : SizedItem() {
        override val styling: DisplayItem.Styling get() = titleItem.styling
    }

    data class BannerAd(val bannerAdItem: BannerAdItem) : SizedItem() {
        override val styling: DisplayItem.Styling get() = bannerAdItem.styling
    }
}

/** A positioned feed item, in screen coordinates (dp) of the feed's content. */
sealed class ListPositionedItem {
    abstract val positionedItem: PositionedItem
    abstract val sizedItem: SizedItem

    open val article: SizedItem.Article? get() = null

    data class Article(override val positionedItem: PositionedItem, override val article: SizedItem.Article) : ListPositionedItem() {
        override val sizedItem: SizedItem get() = article
    }

    data class Title(override val positionedItem: PositionedItem, val title: SizedItem.Title) : ListPositionedItem() {
        override val sizedItem: SizedItem get() = title
    }

    data class BannerAd(override val positionedItem: PositionedItem, val bannerAd: SizedItem.BannerAd) : ListPositionedItem() {
        override val sizedItem: SizedItem get() = bannerAd
    }

    companion object {
        fun make(sizedItem: SizedItem, positionedItem: PositionedItem): ListPositionedItem = when (sizedItem) {
            is SizedItem.Article -> Article(positionedItem, sizedItem)
            is SizedItem.Title -> Title(positionedItem, sizedItem)
            is SizedItem.BannerAd -> BannerAd(positionedItem, sizedItem)
        }
    }
}

/**
 * A feed's layout: the anchors its items name (for "#anchor" tap targets), the screen's
 * background color, the items in rows and the item pinned to a sticky slot, if any.
 */
data class LayoutOutput(
    val anchors: Set<String>,
    val backgroundColor: DisplayColorVariants?,
    val positionedItems: List<List<ListPositionedItem>>,
    val stickyItem: ListPositionedItem?,
) {
    /** Height of the content (dp): the bottom of the lowest item. */
    val contentHeight: Double get() = positionedItems.flatten().maxOfOrNull { it.positionedItem.frame.maxY } ?: 0.0
}

/**
 * An article as expressions see it: `self.article.title` reads the article's own properties;
 * the article is also a tap target that opens it.
 */
class EvaluationNamespaceArticleWrapper(val article: NewsArticle) : EvaluationNamespace {
    override fun value(name: String): Any? = memberValue(article, name)
}
