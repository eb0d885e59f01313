/*
 * Lists the tabs of the book library tab bar and maps each one to its menu id, icon, title and the
 * fragment it shows. fromId is the inverse of getId. defaultTabs picks the tabs shown without
 * extra configuration. A new constant must be added to every when block, and to fromId by hand.
 */
package fi.selbenix.booklibraryui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import fi.selbenix.booklibraryui.fragments.AllBooksFragment
import fi.selbenix.booklibraryui.fragments.CompositionFragment
import fi.selbenix.booklibraryui.fragments.LibraryFragment
import fi.selbenix.booklibraryui.fragments.SearchFragment
import fi.selbenix.common.ui.tabbar.ITab

@Suppress("unused")
enum class Tab : ITab {
    FEATURED,
    LIBRARY,
    PODCASTS,
    ALL_BOOKS,
    SEARCH,
    MUSIC,
    ;

    companion object {
        /**
         * Throws IllegalArgumentException for any id outside the six navigation ids, such as an id
         * from another menu.
         */
        internal fun fromId(id: Int): Tab = when (id) {
            R.id.booklibraryui_navigation_featured -> FEATURED
            R.id.booklibraryui_navigation_library -> LIBRARY
            R.id.booklibraryui_navigation_podcasts -> PODCASTS
            R.id.booklibraryui_navigation_all_books -> ALL_BOOKS
            R.id.booklibraryui_navigation_search -> SEARCH
            R.id.booklibraryui_navigation_music -> MUSIC

            else -> throw IllegalArgumentException("unknown id $id")
        }

        /**
         * This is a getter, so each read builds a new list. SEARCH and MUSIC are left out.
         */
        val defaultTabs: List<Tab>
            get() = listOf(
                FEATURED,
                LIBRARY,
                PODCASTS,
                ALL_BOOKS,
            )
    }

    /** The tab's menu id, as a property (Kotlin does not read getId() as one). */
    @get:JvmName("tabId")
    val id: Int
        get() = getId()

    /**
     * This when is exhaustive over all six constants, so adding a constant will not compile until
     * it is mapped here. fromId has an else branch, so it still compiles without the new case.
     */
    override fun getId(): Int = when (this) {
        FEATURED -> R.id.booklibraryui_navigation_featured
        LIBRARY -> R.id.booklibraryui_navigation_library
        PODCASTS -> R.id.booklibraryui_navigation_podcasts
        ALL_BOOKS -> R.id.booklibraryui_navigation_all_books
        SEARCH -> R.id.booklibraryui_navigation_search
        MUSIC -> R.id.booklibraryui_navigation_music
    }

    /**
     * Combines the private title and icon resource ids for the tab bar.
     */
    override val identifierInfo: ITab.IdentifierInfo
        get() = ITab.IdentifierInfo(titleId, iconId)

    @get:DrawableRes
    private val iconId: Int
        get() = when (this) {
            FEATURED -> R.drawable.booklibraryui_tab_featured
            LIBRARY -> R.drawable.booklibraryui_tab_library
            PODCASTS -> R.drawable.booklibraryui_tab_podcasts
            ALL_BOOKS -> R.drawable.booklibraryui_tab_all_books
            SEARCH -> R.drawable.booklibraryui_tab_search
            MUSIC -> R.drawable.booklibraryui_tab_music
        }

    @get:StringRes
    private val titleId: Int
        get() = when (this) {
            FEATURED -> R.string.booklibraryui_title_featured
            LIBRARY -> R.string.booklibraryui_title_library
            PODCASTS -> R.string.booklibraryui_title_podcasts
            ALL_BOOKS -> R.string.booklibraryui_title_all_books
            SEARCH -> R.string.booklibraryui_title_search
            MUSIC -> R.string.booklibraryui_title_music
        }

    /**
     * No tab carries local info, so the value is null for all six.
     */
    override val localInfo: ITab.LocalInfo? = null

    /**
     * LIBRARY and ALL_BOOKS build fresh instances on each call. FEATURED, PODCASTS and MUSIC come
     * from different CompositionFragment factories, and SEARCH uses its top-level variant.
     */
    override fun fragment(): Fragment = when (this) {
        FEATURED -> CompositionFragment.createFeaturedFragment()
        LIBRARY -> LibraryFragment()
        PODCASTS -> CompositionFragment.createPodcastsFragment()
        ALL_BOOKS -> AllBooksFragment()
        SEARCH -> SearchFragment.topLevelFragment()
        MUSIC -> CompositionFragment.createMusicFragment()
    }
}
