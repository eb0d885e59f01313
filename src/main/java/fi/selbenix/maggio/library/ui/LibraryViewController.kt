package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.Log
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.news.NewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.rxjava.disposables.Disposable

/**
 * The library screen's tabs: one tab per tab configuration of the app config, each showing the
 * page its configuration asks for, and a Downloads tab when the app has issues. A tab
 * configuration that names no content the app can show is left out.
 *
 * What a tab shows follows from which of its settings are present, in this order: main product
 * tags (the latest issues page, with the headlines of its news feed), product tags (the product's
 * issues), springboard tabs (one cover per named tab), a news feed (the news front: laid out by the
 * app config's news layouts asset when it names one, otherwise the older news list). Tabs that
 * belong to a tab group are shown together under one tab named after the group.
 *
 * The app config's books give a Books tab, and an app with issues a Downloads tab (and a
 * Bookmarks tab for its page bookmarks when the app config names the bookmarks service).
 *
 * It also sets up the top bar above the tabs (logo, Search, Notifications and Settings buttons).
 */
class LibraryViewController(
    activity: Activity,
    fragmentManager: FragmentManager,
    bottomNavigationView: BottomNavigationView,
    private val bottomTabBarConfiguration: BottomTabBarConfiguration,
    tabConfigurations: List<TabConfiguration>,
    tabGroups: List<TabGroupConfig>?,
    containsIssues: Boolean,
) : FrontTabTracker.Listener {

    /**
     * One tab of the bar. [fragmentFactory] gets the tab's position in the bar.
     */
    class LibraryTab(
        val identifier: String,
        val title: String,
        val position: Int,
        private val fragmentFactory: (Int) -> Fragment,
    ) : ITab {
        private val menuId = View.generateViewId()

        override fun getId(): Int = menuId

        override val identifierInfo: ITab.IdentifierInfo = ITab.IdentifierInfo(0, R.drawable.m_ui_tab_icon_placeholder)

        override val localInfo: ITab.LocalInfo = ITab.LocalInfo(title, null)

        override fun fragment(): Fragment = fragmentFactory(position)
    }

    private var activity: Activity? = activity
    private var tabBarController: TabBarController? = null
    private val frontSectionChangeNotifier = FrontSectionChangeNotifierHolder.frontSectionChangeNotifier
    private val frontTabTracker = FrontTabTrackerHolder.frontTabTracker

    val tabs: List<LibraryTab> = buildTabs(
        activity,
        tabConfigurations,
        tabGroups,
        containsIssues,
        Provider.static.userProfile.appConfig?.news3000Asset != null,
    )

    val currentTabIdentifier: String?
        get() = (tabBarController?.currentTab as? LibraryTab)?.identifier

    /** Forwards the audio player's state to the top bar's miniplayer while the tabs are shown. */
    private var miniplayerSubscription: Disposable? = null

    init {
        configureTopBar(activity)
        configureBar(activity, bottomNavigationView)
        bottomNavigationView.visibility = if (tabs.size > 1) View.VISIBLE else View.GONE
        if (tabs.isNotEmpty()) {
            tabBarController = TabBarController(
                activity,
                fragmentManager,
                bottomNavigationView,
                null,
                R.id.m_library_tab_content,
                tabs,
                tabs.first(),
                { _, tab -> onTabSelected(tab as LibraryTab) },
                bottomTabBarConfiguration.showLabels,
            )
        } else {
            Log.warn("The app config names no tab the library can show")
        }
        frontTabTracker.addListener(this)
    }

    /**
     * Shows the tab with [tabId] (a tab configuration's identifier); an unknown id is ignored.
     */
    fun showTab(tabId: String) {
        val tab = tabs.firstOrNull { it.identifier == tabId } ?: run {
            Log.warn("No tab $tabId")
            return
        }
        tabBarController?.switchToTab(tab)
    }

    override fun frontTabChanged(tabId: String) {
        showTab(tabId)
    }

    fun onDestroyView() {
        miniplayerSubscription?.dispose()
        miniplayerSubscription = null
        frontTabTracker.removeListener(this)
        tabBarController?.onDestroyView()
        tabBarController = null
        activity = null
    }

    private fun onTabSelected(tab: LibraryTab) {
        frontTabTracker.tabShown(tab.identifier)
        frontSectionChangeNotifier.pageSelected(tab.position)
    }

    /**
     * The top bar over the tabs: the app logo, and the buttons whose settings the app config's
     * top bar configuration has (Search with a search URL template, Notifications), Settings always.
     */
    private fun configureTopBar(activity: Activity) {
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        if (content.findViewById<View>(R.id.m_tabbar_content) == null) return
        val topBarConfig = Provider.static.userProfile.appConfig?.topBarConfig
        val buttons = listOfNotNull(
            "Search".takeIf { topBarConfig?.searchConfig?.searchBaseUrlTemplate != null },
            "Notifications".takeIf { topBarConfig?.notificationsConfig != null },
            "Settings",
        )
        val topBarView = setupTopBarInView(content, topBarConfig, buttons, TopBarTitleMode.Logo(AppLogoPosition.LEFT))
        miniplayerSubscription = manageMiniplayer(topBarView)
    }

    private fun configureBar(activity: Activity, bar: BottomNavigationView) {
        bottomTabBarConfiguration.backgroundColor?.let {
            bar.setBackgroundColor(it.colorForCurrentTheme(activity))
        }
        val selected = bottomTabBarConfiguration.selectedItemColor?.colorForCurrentTheme(activity)
        val unselected = bottomTabBarConfiguration.unselectedItemColor?.colorForCurrentTheme(activity)
        if (selected != null || unselected != null) {
            val fallback = ContextCompat.getColor(activity, android.R.color.darker_gray)
            val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
            val colors = android.content.res.ColorStateList(states, intArrayOf(selected ?: fallback, unselected ?: fallback))
            bar.itemIconTintList = colors
            bar.itemTextColor = colors
        }
    }

    companion object {
        const val DOWNLOADED_ISSUES_TAB_ID = "downloaded_issues"
        const val BOOKMARKS_TAB_ID = "bookmarks"

        private fun buildTabs(
            activity: Activity,
            tabConfigurations: List<TabConfiguration>,
            tabGroups: List<TabGroupConfig>?,
            containsIssues: Boolean,
            useNews3000: Boolean,
        ): List<LibraryTab> {
            val tabs = mutableListOf<LibraryTab>()
            val shownGroups = mutableSetOf<String>()
            for (configuration in tabConfigurations) {
                val identifier = configuration.identifier ?: continue
                val group = tabGroups?.firstOrNull { it.hasTabId(identifier) }
                if (group != null) {
                    // A group takes the place of its first tab.
                    if (shownGroups.add(group.name)) {
                        val members = tabConfigurations.filter { group.hasTabId(it.identifier) }
                            .filter { fragmentFactoryFor(it, tabConfigurations, useNews3000) != null }
                        if (members.isNotEmpty()) {
                            tabs.add(LibraryTab(group.name, group.name, tabs.size) { _ ->
                                TabGroupFragment.newInstance(members.mapIndexedNotNull { index, member ->
                                    val factory = fragmentFactoryFor(member, tabConfigurations, useNews3000) ?: return@mapIndexedNotNull null
                                    LibraryTab(member.identifier!!, member.name ?: member.identifier!!, index, factory)
                                })
                            })
                        }
                    }
                    continue
                }
                val factory = fragmentFactoryFor(configuration, tabConfigurations, useNews3000)
                if (factory == null) {
                    Log.warn("Tab $identifier names no content the library can show")
                    continue
                }
                tabs.add(LibraryTab(identifier, configuration.name ?: identifier, tabs.size, factory))
            }
            // The book library, when the app config has books.
            if (Provider.static.userProfile.appConfig?.booksConfig != null) {
                tabs.add(LibraryTab(BooksTabFragment.TAB_ID, activity.getString(R.string.ui_tab_title_books), tabs.size) {
                    BooksTabFragment.newInstance()
                })
            }
            if (containsIssues) {
                tabs.add(LibraryTab(DOWNLOADED_ISSUES_TAB_ID, activity.getString(R.string.ui_tab_title_downloads), tabs.size) {
                    DownloadedIssuesFragment.newInstance()
                })
                // Page bookmarks of issues, when the app config names the bookmarks service.
                if (Provider.static.userProfile.appConfig?.bookmarksConfiguration != null) {
                    tabs.add(LibraryTab(BOOKMARKS_TAB_ID, activity.getString(R.string.ui_tab_title_bookmarks), tabs.size) {
                        BookmarksFragment.newInstance()
                    })
                }
            }
            return tabs
        }

        /**
         * The page a tab configuration asks for, or null when it names nothing the library shows.
         * A springboard's covers are the tabs of [allTabs] that it names. A news feed is shown by
         * the n3k news front when [useNews3000], otherwise by the older news list.
         */
        @JvmStatic
        fun fragmentFactoryFor(
            configuration: TabConfiguration,
            allTabs: List<TabConfiguration>,
            useNews3000: Boolean,
        ): ((Int) -> Fragment)? {
            val mainProductTags = configuration.mainProductTags
            val productTags = configuration.productTags ?: configuration.productTag?.let { arrayOf(it) }
            val springboardTabs = configuration.springboardTabs
            val newsFeed = configuration.newsFeedConfig
            return when {
                mainProductTags != null -> { position ->
                    LatestIssuesFragment.newInstance(
                        mainProductTags,
                        configuration.productTags,
                        null,
                        null,
                        null,
                        newsFeed,
                        position,
                        null,
                    )
                }
                productTags != null -> { position ->
                    ProductsFragment.newInstance(productTags, null, position, newsFeed)
                }
                springboardTabs != null -> { position ->
                    SpringboardFragment.newInstance(
                        springboardTabs.mapNotNull { tabId ->
                            val tab = allTabs.firstOrNull { it.identifier == tabId } ?: return@mapNotNull null
                            val tags = tab.productTags ?: tab.productTag?.let { arrayOf(it) } ?: tab.mainProductTags
                            tags?.let { SpringboardTab(tabId, it) }
                        }.toTypedArray(),
                        position,
                        null,
                        null,
                    )
                }
                newsFeed != null && useNews3000 -> { position ->
                    News3000Fragment.newInstance(
                        position,
                        newsFeed,
                        configuration.identifier ?: "",
                        configuration.name ?: configuration.identifier ?: "",
                    )
                }
                newsFeed != null -> { position ->
                    NewsFragment.newInstance(position, newsFeed, null, null)
                }
                else -> null
            }
        }
    }
}
