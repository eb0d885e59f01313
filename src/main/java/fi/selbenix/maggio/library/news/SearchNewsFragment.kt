/*
 * Runs a news search screen: a SearchView sends queries to a SearchNewsInteractor, and each result
 * from its stream is pushed into a News3000ListController that draws the feed. onCreate builds the
 * interactor and subscribes to its results in disposeBag, which lives until onDestroy. The
 * controller is built later, in a runnable posted from onViewCreated, and its subscriptions go in
 * viewDisposeBag, which is cleared in onDestroyView. The last feed and query live in the companion
 * object, so every instance shares them and a rebuilt view shows them again.
 */
package fi.selbenix.maggio.library.news

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.rxjava.disposables.CompositeDisposable

class SearchNewsFragment : Fragment(), TabVisibility, ComponentCallbacks2 {

    /**
     * Returning no extras means the default view model factory gets none of the fragment's
     * arguments or saved state.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    /**
     * Set only between onCreateView and onDestroyView, and read by onTabVisibilityChanged and
     * onDestroy.
     */
    private var searchView: SearchView? = null

    private val userProfile = Provider.static.userProfile
    private val remoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator

    /**
     * Holds subscriptions for the fragment's whole life, cleared in onDestroy; viewDisposeBag
     * holds the controller's subscriptions, cleared in onDestroyView.
     */
    private val disposeBag: CompositeDisposable = CompositeDisposable()
    private val viewDisposeBag: CompositeDisposable = CompositeDisposable()
    /**
     * Stays null until the runnable posted in onViewCreated runs, so a result that arrives earlier
     * only updates currentFeed; every use here is null-safe.
     */
    private var newsListViewController: News3000ListController? = null
    private var interactor: SearchNewsInteractor? = null
    private var tabGroupConfig: TabGroupConfig? = null
    private var tabGroupId: String? = null

    private val localeContext: LocaleContext = Provider.static.localeContext

    companion object {
        /**
         * Static, so it outlives any one fragment and is restored by configureListController.
         */
        private var currentFeed: NewsFeed? = null

        /**
         * Set on submit and on every non-empty text change; clearing the field does not reset it.
         */
        private var currentQuery = ""

        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"
        private const val URL_SEARCH_TEMPLATE = "URL_SEARCH_TEMPLATE"
        private const val SHOW_CLOSE_BUTTON_KEY = "SHOW_CLOSE_BUTTON_KEY"
        private const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        /**
         * Optional values are stored only when non-null; a missing close-button flag reads as
         * false in onCreateView, so the button is hidden.
         */
        fun create(urlSearchTemplate: String, tabGroupName: String, showCloseButton: Boolean? = null,
                   toolbarTintColor: ColorGroup? = null): SearchNewsFragment {
            val fragment = SearchNewsFragment()
            val args = Bundle()
            args.putString(URL_SEARCH_TEMPLATE, urlSearchTemplate)
            args.putString(TAB_GROUP_NAME_KEY, tabGroupName)
            showCloseButton?.let {
                args.putBoolean(SHOW_CLOSE_BUTTON_KEY, it)
            }
            toolbarTintColor?.let {
                args.putParcelable(TOOLBAR_TINT_COLOR_KEY, it)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        context.registerComponentCallbacks(this)
    }

    override fun onDetach() {
        // Unregisters before super.onDetach, while requireContext still returns the host.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListViewController?.onConfigurationChanged(newConfig)
    }

    override fun onTrimMemory(level: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When Provider.async is null the config is null, and the interactor gets a null search
        // feed id.
        tabGroupConfig = tabGroupConfigProvider?.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)
        // Without a URL template no interactor is created, and submitted queries go nowhere.
        arguments?.getString(URL_SEARCH_TEMPLATE)?.let { urlSearchTemplate ->
            SearchNewsInteractor(urlSearchTemplate, tabGroupConfig?.searchFeedId).apply {
                getContentAvailable().subscribeBy { searchResult ->
                    val feed = searchResult.feed
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(feed))
                    newsListViewController?.onFeedUpdated(feed)
                    newsListViewController?.scrollToTop()

                    // A null feed gives null == true, which is false, so it takes the
                    // active-colour branch; only a non-null, empty item list shows the toast.
                    if (feed?.items?.isEmpty() == true) {
                        setInactiveColor()
                        showEmptyResultsToast()
                    } else {
                        setActiveColor()
                    }

                    // Cached for the next view or instance.
                    currentFeed = feed
                }.disposeIn(disposeBag)
                interactor = this
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.m_fragment_search_news, container, false)

        val searchView = view.findViewById<SearchView>(R.id.m_search_news_search_view)
        val closeButton = view.findViewById<Button>(R.id.m_search_close_button)

        val toolbar = view.findViewById<View>(R.id.m_search_toolbar)
        toolbar.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(requireContext()))
        view.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(requireContext()))

        // Restored before configureSearchView adds the listener, so it does not fire
        // onQueryTextChange.
        searchView?.setQuery(currentQuery, false)

        this.searchView = searchView!!.configureSearchView()

        // With no arguments, or no tint colour, the close button uses the default foreground
        // colour.
        arguments?.let { arguments ->
            val showCloseButton = arguments.getBoolean(SHOW_CLOSE_BUTTON_KEY)
            closeButton?.visibility = if (showCloseButton) View.VISIBLE else View.GONE
            // API 33 and up use the typed getParcelable; older versions use the untyped call with
            // a safe cast.
            val toolbarTintColor = if (Build.VERSION.SDK_INT >= 33) arguments.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java) else arguments.getParcelable(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
            if (toolbarTintColor != null) {
                closeButton?.setTextColor(toolbarTintColor.colorForCurrentTheme(requireContext()))
            } else {
                closeButton?.setTextColor(ColorGroup.defaultForeground.colorForCurrentTheme(requireContext()))
            }
        } ?: run {
            closeButton?.setTextColor(ColorGroup.defaultForeground.colorForCurrentTheme(requireContext()))
        }

        closeButton?.setOnClickListener {
            // Closing asks the presenter from Provider.fragmentPresenter to pop the top fragment.
            Provider.fragmentPresenter.last { fragmentPresenter ->
                fragmentPresenter?.popFragment()
            }
        }
        closeButton?.text = localeContext.getString(R.string.ui_close_button)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting puts controller setup after the current message, once the view is attached.
        view.post {
            configureListController(view)
        }
    }

    private fun configureListController(view: View) {
        // Returns silently if there is no activity, no tab configurations, no news tab or no feed
        // config; results then only reach currentFeed.
        val activity = activity ?: return
        val tabConfigurations = userProfile.tabConfigurations ?: return
        val tabConfiguration = tabConfigurations.find { it.isNewsTab } ?: return

        val newsFeedConfig = tabConfiguration.newsFeedConfig ?: return

        // Falls back from searchFeedId to the tab group argument, then the config name, then
        // "search"; with no config and the argument "news", the id is "news".
        val feedListConfiguration = tabGroupConfig?.searchFeedId ?: tabGroupId ?: tabGroupConfig?.name ?: "search"

        val controller = News3000ListController(
            activity = activity,
            userProfile = userProfile,
            newsFeedConfig = newsFeedConfig,
            remoteDataSourceIdentifier = "search",
            sectionFrontId = feedListConfiguration,
            navigationSourceName = feedListConfiguration,
            topLevelView = view,
            contentView = view.findViewById(R.id.m_n3k_content_view),
            adTargetingParametersExtras = null,
            containingTabName = tabGroupConfig?.name,
            showSectionTitles = false,
            articleClickHandler = { article ->
                newsListViewController?.setViewModel(ViewModel.newLoadingViewModel(!remoteDataUpdateCoordinator.isUpdating))
                val newsArticleOpenerFactory = Provider.newsArticleOpenerFactory.value
                newsArticleOpenerFactory?.newArticleOpener()?.openRemoteArticle(article, NavigationSource.SectionFront(sectionFrontId = "search")) {
                    // When opening ends, the loading state is swapped for an empty loaded view
                    // model.
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                }
            },
            headerView = null,
            coroutineScope = this.lifecycleScope
        ).also { result ->
            result.requestFeedRefreshObservable.subscribeBy {
                // Of the two callbacks, one refreshes the interactor and the other cancels the
                // controller's refreshing state.
                runIfInternet(this.context, 0, {
                    interactor?.refresh()
                }, {
                    newsListViewController?.cancelRefreshing()
                })
            }.disposeIn(viewDisposeBag)

            newsListViewController = result
            newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))

            // The cached feed is shown only if a query is cached, so results of a cleared search
            // are not restored.
            currentFeed?.let { feed ->
                if (currentQuery.isNotEmpty()) {
                    newsListViewController?.onFeedUpdated(feed)
                }
            }
            newsListViewController?.viewDidAppear()
            // Always starts inactive; a non-empty result switches it to the active colour.
            setInactiveColor()

            result.externalUrlOpenObservable.subscribeBy {
                // The URL is dropped if the fragment is no longer attached.
                context?.let { context ->
                    CommonIntentLauncher.openUrlInExternalBrowser(it.toString(), context)
                }
            }.disposeIn(viewDisposeBag)
        }
    }

    @Suppress("KotlinConstantConditions")
    private fun SearchView.configureSearchView(): SearchView = apply {
        customizeSearchView(this)

        setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Shows loading, sends the query, clears focus from the field and caches the
                // query; returning true marks the submit as handled.
                newsListViewController?.setViewModel(ViewModel.newLoadingViewModel(!remoteDataUpdateCoordinator.isUpdating))
                interactor?.update(query)
                this@configureSearchView.clearFocus()
                currentQuery = query
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Emptying the field clears the list to an empty feed and the inactive colour, but
                // leaves currentQuery as it was.
                if (newText.isEmpty()) {
                    newsListViewController?.onFeedUpdated(NewsFeedParser.emptyFeed())
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                    setInactiveColor()
                    newsListViewController?.scrollToTop()
                    return true
                } else {
                    currentQuery = newText
                    // Returning false leaves non-empty changes to the SearchView's default
                    // handling.
                    return false
                }
            }
        })
    }

    private fun customizeSearchView(searchView: SearchView) {
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = localeContext.getString(R.string.ui_news_search_hint)
    }

    override fun onTabVisibilityChanged(visible: Boolean) {
        // Only when both the field and the cached query are empty does setting iconified true then
        // false expand the field again.
        if (visible) {
            searchView?.takeIf {
                it.query?.let { query -> query.isEmpty() && currentQuery.isEmpty() } ?: false
            }?.apply {
                isIconified = true
                isIconified = false
            }
        }
    }

    /**
     * Read again on each access; null while Provider.async is null.
     */
    private val tabGroupConfigProvider: TabGroupConfigProvider? get() = Provider.async?.tabGroupConfigProvider

    override fun onDestroy() {
        // Clearing disposeBag stops interactor results from reaching this fragment.
        searchView?.clearFocus()
        newsListViewController?.viewDidDisappear()
        disposeBag.clear()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // newsListViewController is kept here, but its subscriptions stop with viewDisposeBag.
        searchView = null
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    /**
     * Uses requireContext, so it needs an attached fragment, unlike setInactiveColor, which does
     * nothing when detached.
     */
    private fun setActiveColor() {
        newsListViewController?.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(requireContext()))
    }

    private fun setInactiveColor() {
        context?.let { newsListViewController?.setBackgroundColor(ContextCompat.getColor(it, R.color.m_library_background)) }
    }

    /**
     * Shown centred for the long duration.
     */
    private fun showEmptyResultsToast() {
        val text = localeContext.getString(R.string.ui_news_search_empty_result)
        val toast = Toast.makeText(activity, text, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
