package fi.selbenix.booklibraryui.viewmodel

import android.content.Context
import android.content.res.Configuration
import fi.selbenix.booklibraryui.feed.Composition
import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.CompositionModel
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import kotlin.jvm.internal.DefaultConstructorMarker

/**
 * The rows of a composition page, built from its members ([fromComposition]); the helpers that
 * build one row are in CompositionViewModelKt.java.
 */
data class CompositionViewModel(
    val composition: Composition,
    val items: List<Item>
) {
    /**
     * One row. Its [type] follows from what the member gives: a book, a book list, a podcast, an
     * outside link or only a title ([forcedType] overrides it for rows made here).
     */
    data class Item(
        val title: String?,
        val bookListTitle: String?,
        val description: String?,
        val imageUrl: String?,
        private val color: Int?,
        private val textColor: Int?,
        private val darkModeColor: Int?,
        private val darkModeTextColor: Int?,
        val bookList: List<Metadata>?,
        val book: Metadata?,
        val style: CompositionMember.Style?,
        val linkIcon: String?,
        val inlineListPosition: Int?,
        val isRecommendation: Boolean?,
        val forcedType: Type?,
        val podcastId: Guid?,
        val linkUrl: String?,
        val linkText: String?
    ) {
        /**
         * The form the Java helper (CompositionViewModelKt.itemFromMember) calls: the compiled
         * constructor with its defaults mask, where bit 12 leaves [inlineListPosition] and bit 14
         * [forcedType] unset.
         */
        constructor(
            title: String?, bookListTitle: String?, description: String?, imageUrl: String?,
            color: Int?, textColor: Int?, darkModeColor: Int?, darkModeTextColor: Int?,
            bookList: List<Metadata>?, book: Metadata?, style: CompositionMember.Style?, linkIcon: String?,
            inlineListPosition: Int?, isRecommendation: Boolean?, forcedType: Type?, podcastId: Guid?,
            linkUrl: String?, linkText: String?, mask: Int, @Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?
        ) : this(
            title, bookListTitle, description, imageUrl, color, textColor, darkModeColor, darkModeTextColor,
            bookList, book, style, linkIcon,
            if (mask and (1 shl 12) != 0) null else inlineListPosition,
            isRecommendation,
            if (mask and (1 shl 14) != 0) null else forcedType,
            podcastId, linkUrl, linkText
        )

        enum class Type {
            HEADER,
            FEATURE_BOOK,
            FEATURE,
            LIST,
            PODCAST,
            TITLE,
            EXTERNAL_LINK,
            LINK,
            INLINE_BOOK
        }

        val type: Type
            get() = forcedType ?: when {
                podcastId != null -> Type.PODCAST
                style == CompositionMember.Style.FEATURE && book != null -> Type.FEATURE_BOOK
                style == CompositionMember.Style.FEATURE && linkUrl != null -> Type.EXTERNAL_LINK
                style == CompositionMember.Style.FEATURE -> Type.FEATURE
                style == CompositionMember.Style.LINK -> Type.LINK
                linkUrl != null -> Type.EXTERNAL_LINK
                style == CompositionMember.Style.INLINE && book != null -> Type.INLINE_BOOK
                bookList != null -> Type.LIST
                book != null -> Type.FEATURE_BOOK
                else -> Type.TITLE
            }

        /** Both the member's title and its list's name are given and differ. */
        val hasBothTitles: Boolean
            get() = !title.isNullOrBlank() && !bookListTitle.isNullOrBlank() && title != bookListTitle

        fun color(context: Context): Int? =
            if (isDarkMode(context)) darkModeColor ?: color else color

        fun textColor(context: Context): Int? =
            if (isDarkMode(context)) darkModeTextColor ?: textColor else textColor

        private fun isDarkMode(context: Context): Boolean =
            CompositionViewModelKt.allowDarkMode(context) &&
                (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    companion object {
        /**
         * The rows of [model]'s members in order. A member with recommendations gives one list row
         * per titled group of [recommendations]; an inline list gives one row per book. With
         * [showLocked] the page starts with the header row (the featured page's logo).
         * [showHidden] keeps rows of book lists that have no books.
         */
        fun fromComposition(
            model: CompositionModel,
            recommendations: Map<CompositionMember, List<RecommendationsWithMetadata>>? = null,
            showHidden: Boolean = false,
            showLocked: Boolean = false
        ): CompositionViewModel {
            val items = ArrayList<Item>()
            if (showLocked) {
                items.add(Item(null, null, null, null, null, null, null, null, null, null, null, null, null, null, Item.Type.HEADER, null, null, null))
            }
            for (member in model.composition.members) {
                if (member.hasRecommendations) {
                    recommendations?.get(member)?.forEach { group ->
                        if (group.recommendations.isNotEmpty()) {
                            CompositionViewModelKt.itemFromMember(model, member, group.recommendations, true)
                                ?.let { items.add(it.copy(title = group.title ?: it.title, forcedType = Item.Type.LIST)) }
                        }
                    }
                    continue
                }
                val bookList = model.bookListBooks(member.bookListName)
                if (bookList != null && bookList.isEmpty() && !showHidden) {
                    continue
                }
                val item = CompositionViewModelKt.itemFromMember(model, member, bookList, false) ?: continue
                if (member.style == CompositionMember.Style.INLINE && bookList != null) {
                    bookList.forEachIndexed { index, book ->
                        items.add(item.copy(book = book, inlineListPosition = index, forcedType = Item.Type.INLINE_BOOK))
                    }
                } else {
                    items.add(item)
                }
            }
            return CompositionViewModel(model.composition, items)
        }
    }
}

/** A titled group of recommended items with their metadata. */
data class RecommendationsWithMetadata(
    val title: String?,
    val recommendations: List<Metadata>
)
