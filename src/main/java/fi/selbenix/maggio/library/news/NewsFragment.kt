/*
 * Shows one front-section tab as a swipe-to-refresh RecyclerView of news items, built from a feed
 * configuration passed in the fragment arguments. newInstance packs the arguments. onCreate
 * unpacks them, resolves the feed provider and builds NewsAccess. onCreateView builds the
 * layouter, adapter, layout manager and decorations, and onActivityCreated then starts a
 * ViewModelUpdater that feeds onViewModelUpdate. isActiveForTheUser is shared by onCreateView and
 * onPageSelected, so banner ads are shown only while this tab's page is selected. onDestroy tears
 * down the updater, the page listener and the ad provider.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.timesunion.newsapp.R

import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.Helpers
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.layouts.NewsListColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListLayoutManager
import fi.selbenix.maggio.library.news.layouts.NewsListMultiColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSingleColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSpacingItemDecoration
import fi.selbenix.maggio.library.news.layouts.NewsListSpanSizeLookup
import fi.selbenix.maggio.library.news.layouts.shouldUseSingleColumnLayout
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.news.styles.NewsListCellStyleFactory
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.ImageLoading
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.util.UIUtils

class NewsFragment : Fragment(),
    ViewModelUpdater.Listener,
    SwipeRefreshLayout.OnRefreshListener,
    TabConfigEquality,
    ScrollableFragment,
    FrontSectionChangeNotifier.FrontSectionChangeNotifierListener {

    /**
     * The tab index read from the arguments, or -1 when it is absent. It is compared against the
     * notifier's selected page.
     */
    override var position: Int = 0
        private set

    companion object {
        private const val NEWS_LIST_CONFIGURATION = "news_list_configuration"
        private const val POSITION_KEY = "position"
        private const val GLOBAL_AD_SLOT_IDENTIFIER = "global_ad_slot_identifier"
        private const val ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS = "all_access_entitlement_product_tags"

        /**
         * The values go into the arguments bundle so a fragment recreated by the framework gets
         * the same ones back. A null ad slot identifier or null tag array is stored as null.
         */
        @JvmStatic
        fun newInstance(
            position: Int,
            newsFeedClientConfiguration: NewsFeedClientConfiguration,
            globalAdSlotIdentifier: String?,
            allAccessEntitlementProductTags: Array<String>?
        ): NewsFragment {
            val args = Bundle().apply {
                putInt(POSITION_KEY, position)
                putParcelable(NEWS_LIST_CONFIGURATION, newsFeedClientConfiguration)
                putString(GLOBAL_AD_SLOT_IDENTIFIER, globalAdSlotIdentifier)
                putStringArray(ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS, allAccessEntitlementProductTags)
            }
            return NewsFragment().apply { arguments = args }
        }
    }

    /**
     * True only between an onPageSelected call that matches position and one that does not. It is
     * also read when a new banner provider is created, so that provider starts with ads visible.
     */
    private var isActiveForTheUser: Boolean = false

    /**
     * These three are read from their holders when the fragment object is constructed, so the
     * holders must be populated before then. The paywall may be null.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.localeContext
    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder
    private val newsPaywall: NewsPaywall? = NewsPaywallHolder.paywall

    private lateinit var feedConfiguration: NewsFeedClientConfiguration
    /**
     * Stays null when no factory is registered. In that case no updater is created,
     * pull-to-refresh does nothing and no photos are downloaded.
     */
    private var newsFeedProvider: NewsFeedProvider? = null

    private lateinit var newsAccess: NewsAccess
    private lateinit var userProfile: UserProfile

    /**
     * These are nullable because they are created in later lifecycle steps and may never be
     * created at all.
     */
    private var viewModelUpdater: ViewModelUpdater? = null
    private var newsListAdapter: NewsListAdapter? = null
    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null

    private var signInCallbacks: SignInCallbacks? = null

    lateinit private var newsListContainer: SwipeRefreshLayout
    lateinit private var recyclerView: RecyclerView
    lateinit private var progressBar: ProgressBar
    lateinit private var loadingFailedView: TextView

    /**
     * The host activity must implement SignInCallbacks, otherwise attaching throws. The callbacks
     * are later passed on to the article screen.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (activity is SignInCallbacks) {
            signInCallbacks = activity as SignInCallbacks
        } else {
            throw IllegalStateException(activity.toString() + " does not implement " + SignInCallbacks::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requires creation through newInstance. A fragment without arguments fails here.
        val arguments = this.arguments!!
        feedConfiguration = arguments.getParcelable<Parcelable>(NEWS_LIST_CONFIGURATION) as NewsFeedClientConfiguration
        newsFeedProvider =
            newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedConfiguration.url)
        position = arguments.getInt(POSITION_KEY, -1)

        // Throws when no profile can be created, so every later use of userProfile can assume it
        // is set.
        val userProfile = UserProfile.newInstance(this.context!!)
            ?: throw IllegalStateException("could not get userprofile")

        this.userProfile = userProfile
        // Built from the feed's free-access flag, the all-access tags (possibly null), the shared
        // entitlements provider and the feed's entitlement list.
        newsAccess = NewsAccess(
            feedConfiguration.freeFullArticleAccess,
            arguments.getStringArray(ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS),
            MultiEntitlementsProviderHolder.multiEntitlementsProvider,
            feedConfiguration.accessEntitlementsList,
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a provider no updater is created, so onViewModelUpdate is never called and the
        // list keeps its initial state.
        val newsFeedProvider = this.newsFeedProvider ?: return
        // Any previous updater is disposed of before it is replaced. The third argument passes the
        // current visibility hint.
        viewModelUpdater?.onDestroy()
        viewModelUpdater = ViewModelUpdater(newsFeedProvider, this, userVisibleHint)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.m_fragment_news_list, container, false)

        newsListContainer = view.requireViewById<SwipeRefreshLayout>(R.id.m_news_list_refresh_container).apply {
            setOnRefreshListener(this@NewsFragment)
        }
        recyclerView = view.findViewById(R.id.m_news_grid)
        progressBar = view.findViewById(R.id.m_news_progressbar)
        loadingFailedView = view.requireViewById<TextView>(R.id.m_news_loading_failed).apply {
            text = localeContext.getString(R.string.ui_news_loading_failed_text)
        }

        // Layout cannot proceed without display settings, so a missing configuration throws.
        val listDisplayConfig = feedConfiguration.listConfiguration?.listDisplayConfig
            ?: throw IllegalStateException("news list display configuration is null")

        // Both lambdas read sizes when they are invoked, not now, so they see measured values once
        // layout has run. The ad lambda converts the parent's size to dp and returns null while
        // the width is still 0.
        val context = this.context!!
        // Grid layout
        val availableWidthProvider: () -> Int = {
            Helpers.convertPixelsToDp(context, recyclerView.measuredWidth).toInt()
        }
        // Ads
        val adViewProvider: (String, String) -> AdViewContainer? =
            { adProvider: String, adData: String ->
                val parent = view.parent as View
                val w: Int = Helpers.convertPixelsToDp(context, parent.width).toInt()
                val h: Int = Helpers.convertPixelsToDp(context, parent.height).toInt()
                if (w != 0) AdViewProviderRegistryHolder.adViewProviderRegistry?.createAdView(adProvider, adData, w, h)
                else null
            }

        // onCreateView can run again while the fragment survives, so the previous banner provider
        // is invalidated before a new one replaces it.
        bannerAdViewProvider?.invalidate()
        bannerAdViewProvider = FrontSectionBannerAdViewProvider(context, adViewProvider).apply {
            if (isActiveForTheUser) setAdsAreVisible(true)
        }

        // shouldUseSingleColumnLayout picks the layouter. Both variants receive the same width
        // provider and display config, and the same layouter drives the adapter, span lookup,
        // decoration and padding.
        val listLayouter: NewsListColumnLayouter =
            if (shouldUseSingleColumnLayout(context, listDisplayConfig)) NewsListSingleColumnLayouter(
                context,
                availableWidthProvider,
                listDisplayConfig,
            )
            else NewsListMultiColumnLayouter(
                context,
                availableWidthProvider,
                listDisplayConfig,
            )

        // The adapter and layout manager are installed only when both the factory and its image
        // loader factory exist. Otherwise the RecyclerView has no adapter and
        // setContentWithResponse calls are skipped.
        newsFeedProviderFactoryHolder.factory
            ?.imageLoaderFactory(feedConfiguration.url)
            ?.let { imageLoaderFactory: NewsFeedFrontImageLoaderFactory ->

                val newsListAdapter = NewsListAdapter(
                    context,
                    NewsListCellStyleFactory(listDisplayConfig, context),
                    ::onArticleClick,
                    listLayouter,
                    imageLoaderFactory,
                    bannerAdViewProvider!!
                ).also { newsListAdapter = it }

                recyclerView.adapter = newsListAdapter

                val layoutManager = NewsListLayoutManager(context, listLayouter)
                // Asks the adapter and layouter how many grid columns each item spans.
                val spanSizeLookup = NewsListSpanSizeLookup(newsListAdapter, listLayouter)
                layoutManager.spanSizeLookup = spanSizeLookup
                recyclerView.layoutManager = layoutManager
            }

        // The decoration's colour lambda gives full-width text rows a white fill and every other
        // view type light grey.
        val dividerDrawable = resources.getDrawable(R.drawable.m_news_small_items_divider, null)!!
        recyclerView.addItemDecoration(
            NewsListSpacingItemDecoration(
                listLayouter,
                dividerDrawable
            ) { viewType: Int ->
                if (viewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal) {
                    Color.WHITE
                } else {
                    Color.parseColor("#ebebeb")
                }
            },
        )
        // Only the single-column layout adds horizontal padding derived from the display width.
        // Padding of 0 or less leaves the existing padding as it is, and top and bottom padding
        // are always kept.
        if (listLayouter is NewsListSingleColumnLayouter) {
            val displaySize = ImageLoading.displaySize(context)
            val padding = NewsListSingleColumnLayouter.paddingInPixels(context, displaySize.width)
            if (padding > 0) recyclerView.setPadding(
                padding,
                recyclerView.paddingTop,
                padding,
                recyclerView.paddingBottom,
            )
        }
        view.setBackgroundColor(listDisplayConfig.listBackgroundColor)

        // The visibility hint may have been set before the view existed, so the photo download is
        // triggered here as well.
        if (userVisibleHint) {
            didBecomeVisibleToUser()
        }


        // If the notifier already points at this tab, no page-change event will arrive, so ad
        // visibility is synced immediately.
        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.addListener(this)
        if (FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.currentPage == position) {
            onPageSelected(position)
        }

        return view
    }

    private fun didBecomeVisibleToUser() {
        downloadSectionFrontPhotosForUser()
    }

    /**
     * Called both when the tab becomes visible and after new feed content arrives while visible.
     */
    private fun downloadSectionFrontPhotosForUser() {
        newsFeedProvider?.downloadSectionFrontPhotos(true)
    }

    /**
     * Unwanted views become INVISIBLE rather than GONE, so they keep their layout space. The
     * refresh spinner follows the progress flag.
     */
    override fun onViewModelUpdate(viewModel: ViewModel) {
        progressBar.visibility = if (viewModel.isProgressBarVisible) View.VISIBLE else View.INVISIBLE
        loadingFailedView.visibility = if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE
        newsListContainer.visibility = if (viewModel.isGridViewVisible) View.VISIBLE else View.INVISIBLE
        newsListContainer.isRefreshing = viewModel.isProgressBarVisible

        // The adapter is updated only when the view model carries a feed. Photos are fetched only
        // if the fragment is currently shown and hinted visible.
        viewModel.newsFeed?.let { newsFeed: NewsFeed ->
            newsListAdapter?.setContentWithResponse(newsFeed)

            if (isVisible && userVisibleHint) {
                downloadSectionFrontPhotosForUser()
            }
        }
    }

    /**
     * If the fragment is detached, activity is null and the click is ignored. The article screen
     * gets this feed's ad slot identifier and the section-front navigation source.
     */
    private fun onArticleClick(article: NewsArticle) {
        activity?.let {
            NewsArticleActivity.startActivity(
                it,
                newsAccess,
                userProfile,
                feedConfiguration.articlesDisplayConfiguration,
                feedConfiguration.adSlotIdentifier,
                localeContext,
                signInCallbacks,
                PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                article,
                newsPaywall
            )
        }
    }

    /**
     * Only a change to visible starts the photo download. Becoming hidden triggers nothing here,
     * since ads are driven by onPageSelected instead.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            didBecomeVisibleToUser()
        }
    }

    /**
     * A pull-to-refresh goes to the provider. The spinner is cleared later, when a view model
     * reports no progress.
     */
    override fun onRefresh() {
        startFeedUpdate()
    }

    /**
     * Must only be called after onCreateView, because recyclerView is lateinit.
     */
    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTop(recyclerView)
    }

    /**
     * The updater is stopped, the listener unregistered and the ads invalidated before the
     * superclass destroy runs.
     */
    override fun onDestroy() {
        viewModelUpdater?.onDestroy()

        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.removeListener(this)

        bannerAdViewProvider?.invalidate()

        super.onDestroy()
    }

    /**
     * State changes only on a real transition. For position 2: selecting page 2 turns ads on,
     * selecting page 2 again does nothing, and selecting page 3 turns them off.
     */
    override fun onPageSelected(page: Int) {
        if (isActiveForTheUser && position != page) {
            isActiveForTheUser = false
            bannerAdViewProvider?.setAdsAreVisible(false)
        } else if (!isActiveForTheUser && position == page) {
            isActiveForTheUser = true
            bannerAdViewProvider?.setAdsAreVisible(true)
        }
    }

    private fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    /**
     * Tabs are matched by feed URL. A tab configuration without a news feed config compares null
     * against this feed's URL.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        return tabConfiguration.newsFeedConfig?.url == feedConfiguration.url
    }

    /**
     * Access rights are re-evaluated on every resume, so changes made while another screen was in
     * front are picked up.
     */
    override fun onResume() {
        super.onResume()

        newsAccess.refresh()
    }
}
