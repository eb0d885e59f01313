package fi.selbenix.booklibraryui

import android.view.View
import fi.selbenix.booklibraryui.metadata.Metadata

/** Opens an article of the host app (e.g. a book review) by its id. */
interface ArticleOpener {
    fun openArticle(id: String)
}

/** The icon (drawable resource) of a category of all books; 0 for none. */
interface CategoryListIconProvider {
    fun iconForCategory(name: String?): Int
}

/** Lets the host fill the header view of the featured tab. */
interface FeaturedHeaderViewUpdater {
    fun updateView(view: View)
}

/** The host's hook into the library's navigation. */
interface LibraryNavigationDelegate

/**
 * The host's overlay on book covers: [overlayView] gives a view to show over the cover of
 * [metadata] in a place of [type], or null for none.
 */
interface BookCoverOverlayProvider {
    enum class Type {
        LIBRARY_LIST_ITEM,
        CATEGORY_LIST_ITEM,
        SEARCH_LIST_ITEM,
        PODCAST_LIST_ITEM,
        FEATURED_BOOK_LIST_ITEM,
        FEATURED_BOOK,
        FEATURED_PODCAST,
        BOOK_DETAILS
    }

    fun overlayView(metadata: Metadata, coverView: View, type: Type): View?
}
