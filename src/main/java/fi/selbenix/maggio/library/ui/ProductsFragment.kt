/*
 * Shows a grid of catalog issues for one set of product tags, topped by a latest-issue header that
 * can also hold news headlines. onCreate reads the arguments and builds the header, the optional
 * news feed provider, the adapter and the loader. onViewCreated wires the RecyclerView and
 * pull-to-refresh, then starts loading. Loaded issues arrive in onIssuesLoaded; when a news URL is
 * configured, they are held until the first news update so both appear together. Issue, cover and
 * sign-in actions are forwarded to the host activity, which onAttach requires to implement
 * IssueCallbacks and SignInCallbacks.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.timesunion.newsapp.R

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.IntSize
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.catalog.MaggioIssueUriProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleActivity
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.imageLoaderFactory
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.HeadlinesView
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import fi.selbenix.maggio.library.ui.view.LatestIssueView
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer
import fi.selbenix.maggio.library.ui.view.LatestIssueViewInteractor
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.ProgressChangeHandler
import fi.selbenix.maggio.library.util.UIUtils

import java.util.UUID

import kotlin.math.min

/**
 * Serves as its own listener for the issue loader, the news feed provider, the headlines view and
 * the latest-issue interactor, so all of their callbacks end up in the methods below.
 */
class ProductsFragment :
    Fragment(),
    IssueLoader.IssueLoaderListener,
    IssueViewHolderProvider,
    LatestIssueViewInteractor.LatestIssueViewInteractionListener,
    TabConfigEquality,
    IssueViewDisplayer,
    NewsFeedProvider.NewsFeedUpdateListener,
    HeadlinesView.Listener,
    ScrollableFragment {

    /**
     * Set only from the arguments in onCreate, so it is readable only after onCreate runs;
     * matches() compares it by content.
     */
    private lateinit var productTags: Array<String>
    private var organizationTag: String? = null

    /**
     * Stays -1 when the arguments carry no position, and is exposed as position.
     */
    private var pageIndex: Int = 0

    private lateinit var issuesLoader: MultiProductLoader
    private lateinit var issuesAdapter: IssuesAdapter
    /**
     * The last list delivered by the loader; it is null until the first load, and
     * scrollToDisplayIssue searches it by guid.
     */
    private var issues: List<CatalogEntry>? = null
    private var recyclerGridView: RecyclerView? = null
    private var emptyText: TextView? = null
    /**
     * Also read from inside the span lookup built in onViewCreated, which gives the header row the
     * full column count.
     */
    private var layoutManager: DynamicColumnsGridLayoutManager? = null
    private var issueCallbacks: IssueCallbacks? = null
    private var signInCallbacks: SignInCallbacks? = null
    private lateinit var latestIssueView: LatestIssueView
    private lateinit var interactor: LatestIssueViewInteractor
    private lateinit var latestIssueViewContainer: LatestIssueViewContainer
    private lateinit var userProfile: UserProfile

    private var broadcastManager: LocalBroadcastManager? = null

    /**
     * Resolved once at construction from the shared holder; every user-visible string in this
     * fragment comes from it.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    private lateinit var lambdaRefreshController: LambdaRefreshController

    /**
     * Receives broadcasts only while registered, between onResume and onPause; onCreate points its
     * simpleListener at the interactor.
     */
    private val progressChangeReceiver: ProgressChangeHandler =
        ProgressChangeHandler(this)

    private var newsFeedConfiguration: NewsFeedClientConfiguration? = null
    private var newsFeedProvider: NewsFeedProvider? = null
    private var headlinesView: HeadlinesView? = null
    private var newsAccess: NewsAccess? = null
    private val newsPaywall = NewsPaywallHolder.paywall

    /**
     * Set true only when a news URL is configured; while true, onIssuesLoaded stores issues
     * without showing them, and the first onNewsFeedUpdated clears it.
     */
    private var waitForNews = false

    override val position: Int
        get() = pageIndex

    /**
     * Needs arguments, context and activity to be present; the !! operators throw otherwise. The
     * steps build the header views first, then the container that holds them, then the adapter
     * that takes the container.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val arguments = arguments!!
        val context = context!!
        val activity = activity!!
        // A null UserProfile stops creation with IllegalStateException instead of leaving
        // userProfile uninitialised.
        userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException(
            "UserProfile returned null"
        )
        productTags = arguments.getStringArray(KEY_PRODUCT_TAG)!!
        organizationTag = arguments.getString(KEY_ORGANIZATION_TAG)
        pageIndex = arguments.getInt(KEY_POSITION, -1)
        newsFeedConfiguration = arguments.getParcelable(KEY_NEWS_FEED_CONFIGURATION)

        interactor = LatestIssueViewInteractor(context)
        interactor.interactionListener = this
        latestIssueView = LatestIssueView(context, interactor)

        val olderIssuesSeparator: View =
            View.inflate(context, R.layout.m_recycler_grid_group_separator, null)
        (olderIssuesSeparator.findViewById<View>(R.id.m_group_separator_text) as TextView).text =
            localeContext.getString(R.string.ui_previous_issues_title)

        var newsSeparator: View? = null
        val url = newsFeedConfiguration?.url
        // Falls back to true when the configuration gives no value for free full-article access.
        val freeFullArticleAccess = newsFeedConfiguration?.freeFullArticleAccess ?: true
        // Headlines view, news separator, news access and provider are created only in this
        // branch; without a URL they stay null and the container receives nulls for the news
        // parts.
        if (url != null) {
            headlinesView = HeadlinesView(context).also { it.listener = this }
            newsSeparator =
                View.inflate(context, R.layout.m_recycler_grid_group_separator, null).also {
                    (it.findViewById<View>(R.id.m_group_separator_text) as TextView).text =
                        localeContext.getString(R.string.ui_latest_issues_news_title)
                }
            newsAccess = NewsAccess(
                freeFullArticleAccess,
                productTags,
                MultiEntitlementsProviderHolder.multiEntitlementsProvider,
                newsFeedConfiguration?.accessEntitlementsList
            )
            val newsFeedProvider: NewsFeedProvider? =
                NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(url)
            NewsFeedProviderFactoryHolder.factory?.imageLoaderFactory(url)?.let {
                headlinesView?.setImageLoaderFactory(it)
            }
            // Registers this fragment for feed updates; onDestroy removes the registration.
            newsFeedProvider?.addListener(this)
            waitForNews = true
            this.newsFeedProvider = newsFeedProvider
        }
        latestIssueViewContainer =
            LatestIssueViewContainer(
                context,
                latestIssueView,
                olderIssuesSeparator,
                headlinesView,
                newsSeparator
            )
        progressChangeReceiver.simpleListener = interactor
        // The container becomes the adapter's header item; grid item taps go to onIssueClicked.
        issuesAdapter = IssuesAdapter(
            context,
            latestIssueViewContainer,
            false,
            this::onIssueClicked
        )
        // Results come back through onIssuesLoaded, because this fragment is set as the listener.
        issuesLoader = MultiProductLoader(productTags, organizationTag)
        issuesLoader.setListener(this)
        broadcastManager = LocalBroadcastManager.getInstance(activity)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.m_fragment_issues_recycler_grid, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context ?: return

        // These IDs come from the standalone module's R class, not from the app's R used elsewhere
        // in this file.
        val recyclerView: RecyclerView =
            requireView().findViewById(fi.selbenix.maggio.library.standalone.R.id.m_recycler_grid)
        val refreshContainer: SwipeRefreshLayout =
            requireView().findViewById(fi.selbenix.maggio.library.standalone.R.id.m_issues_refresh_container)
        // A pull-to-refresh gesture starts a library-wide issue sync through the holder.
        lambdaRefreshController = LambdaRefreshController(refreshContainer) {
            LibrarySyncHolder.librarySync().syncIssues()
        }
        recyclerView.addItemDecoration(SingleProductGridMarginDecoration(context))
        recyclerView.adapter = issuesAdapter
        recyclerGridView = recyclerView
        emptyText = requireView().findViewById(android.R.id.empty)
        if (emptyText != null) {
            emptyText!!.text = localeContext.getString(R.string.ui_issues_empty_text)
        }
        // Only the header position spans every column, so it sits on its own row. With 3 columns
        // it takes span 3 and each issue takes 1. If layoutManager is still null the header falls
        // back to span 1.
        layoutManager = DynamicColumnsGridLayoutManager(context).also {
            it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int =
                    if (issuesAdapter.isLatestIssueView(position)) layoutManager?.spanCount ?: 1 else 1
            }
        }
        recyclerGridView?.layoutManager = layoutManager
        // First load for this view; onResume refreshes again afterwards.
        issuesLoader.refresh()
        // A page the user can see fetches the feed now, while a hidden page only preloads it;
        // setUserVisibleHint calls update later.
        if (userVisibleHint) {
            newsFeedProvider?.update()
        } else {
            newsFeedProvider?.preload()
        }
    }

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTop(recyclerGridView)
    }

    /**
     * Stops progress broadcasts and pauses the loader while the fragment is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        if (broadcastManager != null) {
            broadcastManager!!.unregisterReceiver(progressChangeReceiver)
        }
        issuesLoader.pause()
    }

    /**
     * Re-registers the receiver with the handler's filter, then resumes and refreshes the loader
     * and re-checks news access.
     */
    override fun onResume() {
        super.onResume()
        if (broadcastManager != null) {
            broadcastManager!!.registerReceiver(
                progressChangeReceiver,
                ProgressChangeHandler.progressFilter
            )
        }
        issuesLoader.resume()
        issuesLoader.refresh()
        newsAccess?.refresh()
    }

    /**
     * Detaches from the feed provider and lets the interactor release its resources before the
     * fragment is destroyed.
     */
    override fun onDestroy() {
        newsFeedProvider?.removeListener(this)
        interactor.onDestroy()
        super.onDestroy()
    }

    /**
     * Attaching to an activity that lacks either callback interface fails at once with
     * IllegalStateException, so later callbacks can assume both are set until onDetach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        var activity = getActivity()
        if (activity is IssueCallbacks) {
            issueCallbacks = activity
        } else {
            throw IllegalStateException(
                activity.toString() + " does not implement " + IssueCallbacks::class.java
            )
        }
        if (activity is SignInCallbacks) {
            signInCallbacks = activity
        } else {
            throw IllegalStateException(
                activity.toString() + " does not implement " + SignInCallbacks::class.java
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        issueCallbacks = null
        signInCallbacks = null
    }

    /**
     * Shows the empty text for a null or empty list. A null list then returns early, while an
     * empty list still goes through width calculation and reaches the adapter.
     */
    private fun displayIssues() {
        val newIssues: List<CatalogEntry>? = issues
        if (newIssues.isNullOrEmpty()) {
            emptyText?.visibility = View.VISIBLE
        } else {
            emptyText?.visibility = View.GONE
        }

        if (newIssues == null) {
            return
        }

        // Sets the maximum width for columns based on sample of first 24 issues:
        val context = context ?: return
        // For an empty list the calculation divides 0f by 0, which gives NaN, and toInt() turns
        // that into 0.
        val maximumColumnWidth =
            calculateMaximumColumnWidth(context, newIssues)
        val manager = layoutManager
        manager?.setMaxColumnWidth(maximumColumnWidth)

        issuesAdapter.setIssues(newIssues)
    }

    /**
     * Always keeps the latest list, but displays it right away only when no first news update is
     * pending.
     */
    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        this.issues = issues
        if (!waitForNews) {
            displayIssues()
        }
    }

    /**
     * A null feed clears the headlines. They become visible only when the feed has a non-empty
     * article array. The first update also displays any issues held back by waitForNews.
     */
    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        val headlinesView = headlinesView ?: return
        val articles: Array<NewsArticle> = feed?.articles ?: arrayOf()
        headlinesView.setArticles(articles)
        latestIssueViewContainer.setHeadlinesVisible(
            feed != null && feed.articles?.isEmpty() == false
        )

        if (waitForNews) {
            waitForNews = false
            displayIssues()
        }
    }

    override fun onOpenUrl(url: String) {
        context?.let { CommonIntentLauncher.openUrl(url, it) }
    }

    /**
     * Reads the article from the provider's last successful update rather than from a feed passed
     * in, using which as the index into its articles. It does nothing if the activity, news
     * access, configuration, feed or article is missing.
     */
    override fun onHeadlineClicked(which: Int) {
        val activity = activity ?: return
        val newsAccess = newsAccess ?: return
        val newsFeedConfig = newsFeedConfiguration ?: return
        val newsFeed = newsFeedProvider?.lastSuccessfulUpdate ?: return
        val article: NewsArticle = newsFeed.articles?.get(which) ?: return
        NewsArticleActivity.startActivity(
            activity,
            newsAccess,
            userProfile,
            newsFeedConfig.articlesDisplayConfiguration,
            newsFeedConfig.adSlotIdentifier,
            localeContext,
            signInCallbacks,
            PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
            article,
            newsPaywall
        )
    }

    /**
     * Uses the tapped grid item's own cover image as the shared view passed to the callback.
     */
    fun onIssueClicked(view: View, issue: CatalogEntry) {
        issueSelectedCallback(issue, view.findViewById<View>(R.id.m_image) as ImageView)
    }

    /**
     * Cover, detail and read-or-download actions all call the same callback with the latest-issue
     * header's image.
     */
    override fun onCoverClick(entry: CatalogEntry?) {
        issueSelectedCallback(
            entry,
            latestIssueView.findViewById<View>(R.id.m_image) as ImageView
        )
    }

    override fun onShowDetail(entry: CatalogEntry) {
        issueSelectedCallback(
            entry,
            latestIssueView.findViewById<View>(R.id.m_image) as ImageView
        )
    }

    override fun onReadOrDownloadIssue(entry: CatalogEntry) {
        issueSelectedCallback(
            entry,
            latestIssueView.findViewById<View>(R.id.m_image) as ImageView
        )
    }

    /**
     * Sends the sign-in request with the URI built for this entry, and does nothing once detached.
     */
    override fun onSignIn(entry: CatalogEntry) {
        if (signInCallbacks != null) {
            signInCallbacks!!.onSignIn(MaggioIssueUriProvider.uriForIssue(entry))
        }
    }

    /**
     * Does nothing between onDetach and the next onAttach, when issueCallbacks is null.
     */
    private fun issueSelectedCallback(entry: CatalogEntry?, image: ImageView) {
        if (issueCallbacks != null) {
            issueCallbacks!!.onIssueSelected(entry, image)
        }
    }

    /**
     * Searches only the views currently attached to the RecyclerView, so an issue scrolled off
     * screen gives null. The first holder whose issueId equals the given id is returned.
     */
    override fun getIssueViewHolder(issueId: UUID): IssueViewHolder? {
        val children = (0 until (recyclerGridView?.childCount ?: 0))
            .map { recyclerGridView?.getChildAt(it) }
            .map {
                recyclerGridView?.getChildViewHolder(it!!) as IssueViewHolder
            }

        return children
            .firstOrNull { issueId == it.issueId }
    }

    /**
     * Uses the entry's index in issues as the scroll position. If several entries share the guid,
     * each one scrolls and the last match decides.
     */
    override fun scrollToDisplayIssue(uuid: String) {
        issues?.forEachIndexed { index, entry ->
            if (entry.guid == uuid) {
                recyclerGridView?.scrollToPosition(index)
            }
        }
    }

    /**
     * The comparison follows order: tags ["a","b"] do not match ["b","a"].
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        return tabConfiguration.productTags.contentEquals(productTags)
    }

    /**
     * Becoming visible triggers a feed update, in addition to the one onViewCreated issues for an
     * already-visible page.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            newsFeedProvider?.update()
        }
    }

    companion object {
        const val KEY_PRODUCT_TAG = "productTag"
        const val KEY_ORGANIZATION_TAG = "organizationTag"
        const val KEY_NEWS_FEED_CONFIGURATION = "news_feed_configuration"
        const val KEY_POSITION = "position"
        /**
         * Maximum number of issues sampled for the column width.
         */
        const val MAX_NUM_ISSUES = 24

        /**
         * Averages the cover thumbnail widths of up to the first 24 issues, using 0x0 for a
         * missing cover size. For example, widths 100, 120 and 140 give 360 / min(24, 3) = 120.
         * With 30 issues, only the first 24 are summed and the total is divided by 24.
         */
        @JvmStatic
        fun calculateMaximumColumnWidth(
            context: Context,
            issues: List<CatalogEntry>,
        ): Int {
            var widthSum = 0
            var sampleCount = 0
            for (issue in issues) {
                if (sampleCount >= MAX_NUM_ISSUES) {
                    break
                }
                widthSum += ImageLoading.maximumSizeForCoverThumbnail(
                    context,
                    issue.coverImageSize ?: IntSize(0, 0)
                ).width
                sampleCount++
            }
            return (widthSum.toFloat() / min(MAX_NUM_ISSUES, issues.size)).toInt()
        }

        /**
         * Stores each value under the key that onCreate reads back, so the fragment can be
         * recreated from its arguments.
         */
        @JvmStatic
        fun newInstance(
            productTags: Array<String>,
            organizationTag: String?,
            position: Int,
            newsFeedConfiguration: NewsFeedClientConfiguration?,
        ): ProductsFragment {
            val bundle = Bundle()
            bundle.putStringArray(KEY_PRODUCT_TAG, productTags)
            bundle.putString(KEY_ORGANIZATION_TAG, organizationTag)
            bundle.putInt(KEY_POSITION, position)
            bundle.putParcelable(KEY_NEWS_FEED_CONFIGURATION, newsFeedConfiguration)

            val fragment = ProductsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
