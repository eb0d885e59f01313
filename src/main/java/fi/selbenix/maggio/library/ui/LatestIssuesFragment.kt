/*
 * Shows one library tab with up to three cards: issues of the main products, secondary issues, and
 * news headlines. newInstance packs the settings into the arguments bundle, and onCreate reads
 * them back. From them it builds two issue loaders and, only when a feed URL is configured, a news
 * feed provider and an article access object. onViewCreated binds the views and starts the loads.
 * Results come back through onIssuesLoaded and onNewsFeedUpdated. onResume and onPause start and
 * stop the progress receiver and the loaders in matching pairs, and clicks go to the host activity
 * or open an article screen.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.timesunion.newsapp.R

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.loader.CatalogEntryUtils
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.LatestIssuesLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleActivity
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoaderFactory
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.imageLoaderFactory
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.view.HeadlinesView
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import fi.selbenix.maggio.library.ui.view.LatestIssuesView
import fi.selbenix.maggio.library.ui.view.SwipeRefreshLayoutScrollViewWrapper
import fi.selbenix.maggio.library.util.ProgressChangeHandler

import java.util.Date
import java.util.UUID

public class LatestIssuesFragment :
    Fragment(),
    NewsFeedProvider.NewsFeedUpdateListener,
    HeadlinesView.Listener,
    IssueLoader.IssueLoaderListener,
    LatestIssuesView.Listener,
    IssueViewHolderProvider,
    TabConfigEquality,
    ScrollableFragment {

    private lateinit var userProfile: UserProfile
    /**
     * Tab index taken from the arguments; it is -1 when the bundle has no "position" entry, and
     * only this class can change it.
     */
    public override var position: Int = 0
        private set

    /**
     * Assigned in onCreate from a required argument, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainProducts: Array<String>

    private var secondaryProducts: Array<String>? = null
    /**
     * Null when the caller passed no tags; the secondary filter in onIssuesLoaded runs only when
     * this and the timezone are both set.
     */
    private var publishDateAdditionalSecondaryProducts: Array<String>? = null
    private var publishDateTimezone: String? = null

    private lateinit var latestIssuesLoader: LatestIssuesLoader
    private lateinit var secondaryIssuesLoader: MultiProductLoader

    private var mainIssuesView: LatestIssuesView? = null
    private var secondaryIssuesView: LatestIssuesView? = null

    /**
     * Last loaded lists are kept so that a view built later in onViewCreated can be filled at
     * once, even if the loaders answered before the views existed.
     */
    private var mainIssues: List<CatalogEntry>? = null
    private var secondaryIssues: List<CatalogEntry>? = null

    private var headlinesView: HeadlinesView? = null

    private var mainProductsCardView: View? = null
    private var secondaryProductsCardView: View? = null
    private var newsCardView: View? = null

    /**
     * Its url decides whether any news objects are created and which layout priorities the issue
     * views get.
     */
    private var newsFeedConfiguration: NewsFeedClientConfiguration? = null

    private lateinit var lambdaRefreshController: LambdaRefreshController
    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * Bound to this fragment and registered only between onResume and onPause.
     */
    private val progressChangeReceiver = ProgressChangeHandler(this)

    private var scrollView: ScrollView? = null

    private var newsFeedProvider: NewsFeedProvider? = null
    private var newsFeedFrontImageLoaderFactory: NewsFeedFrontImageLoaderFactory? = null
    private var newsAccess: NewsAccess? = null

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Read once when the fragment is constructed; it may be null and is passed on unchanged when
     * an article opens.
     */
    private val newsPaywall: NewsPaywall? = NewsPaywallHolder.paywall

    private var callbacks: IssueCallbacks? = null
    private var signInCallbacks: SignInCallbacks? = null

    /**
     * True only when the feed, its article array and at least one article all exist; for example,
     * a feed with an empty array gives false.
     */
    private fun responseContainsArticles(feed: NewsFeed?): Boolean {
        val articles = feed?.articles
        return (articles?.isNotEmpty() == true)
    }

    /**
     * True when either list has one or more elements; both null, or both empty, gives false, and
     * onViewCreated then hides the secondary card.
     */
    private fun secondaryProductsAvailable(): Boolean {
        return ((secondaryProducts?.isNotEmpty() ?: false) ||
                (publishDateAdditionalSecondaryProducts?.isNotEmpty() == true))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // check throws IllegalStateException with this message when the host lacks the interface,
        // so the casts below cannot fail.
        check(activity is IssueCallbacks) { activity.toString() + " does not implement " + IssueCallbacks::class.java }
        check(activity is SignInCallbacks) { activity.toString() + " does not implement " + SignInCallbacks::class.java }
        callbacks = activity as IssueCallbacks
        signInCallbacks = activity as SignInCallbacks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment was created without an arguments bundle, as newInstance always
        // supplies one.
        val arguments = arguments!!
        val context = context!!

        // A null profile is turned into an immediate IllegalStateException instead of failing
        // later in the article or UI setup.
        userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("UserProfile returned null")

        // The main product list is required; a bundle without it fails here with a
        // NullPointerException.
        mainProducts = arguments.getStringArray("main_product_ids")!!
        secondaryProducts = arguments.getStringArray("secondary_product_ids")
        publishDateAdditionalSecondaryProducts = arguments.getStringArray("publish_date_additional_secondary_product_tags")
        publishDateTimezone = arguments.getString("publish_date_timezone")
        newsFeedConfiguration = arguments.getParcelable("news_feed_configuration")
        val organizationTag = arguments.getString("organization_tag")
        val newsFeedUrl = newsFeedConfiguration?.url
        // With no configuration, or no value in it, free full article access defaults to true.
        val freeFullArticleAccess = newsFeedConfiguration?.freeFullArticleAccess ?: true

        // Without a URL, newsAccess, the provider and the image loader factory stay null, so
        // headline clicks are dropped and no feed is ever requested.
        if (newsFeedUrl != null) {
            val allAccessEntitlementProductTags = arguments.getStringArray("all_access_entitlement_product_tags")
            newsAccess = NewsAccess(
                freeFullArticleAccess,
                allAccessEntitlementProductTags,
                MultiEntitlementsProviderHolder.multiEntitlementsProvider,
                newsFeedConfiguration?.accessEntitlementsList
            )

            // A null factory leaves both the provider and the image loader factory null even when
            // a URL is present.
            newsFeedProvider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(newsFeedUrl)
            newsFeedFrontImageLoaderFactory = NewsFeedProviderFactoryHolder.factory?.imageLoaderFactory(newsFeedUrl)
            // Paired with removeListener in onDestroy, so the provider stops calling this fragment
            // once it is destroyed.
            newsFeedProvider?.addListener(this)
        }

        position = arguments.getInt("position", -1);

        latestIssuesLoader = LatestIssuesLoader(mainProducts, organizationTag)
        latestIssuesLoader.setListener(this)

        // The secondary loader gets both tag arrays joined in order; for example, ["a"] and
        // ["b","c"] give ["a","b","c"], and two nulls give an empty array.
        secondaryIssuesLoader = MultiProductLoader(
            (secondaryProducts ?: emptyArray()) +
                    (publishDateAdditionalSecondaryProducts ?: emptyArray()),
            organizationTag
        )
        secondaryIssuesLoader.setListener(this)

        val activity = activity!!
        // Used to register and unregister the progress receiver as the fragment resumes and
        // pauses.
        broadcastManager = LocalBroadcastManager.getInstance(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.m_fragment_latest_issues, container, false)
    }

    override fun onDestroy() {
        newsFeedProvider?.removeListener(this)
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        // With callbacks cleared, onIssueClicked returns early, so a click after detach does not
        // reach the old activity.
        callbacks = null
    }

    override fun onHeadlineClicked(index: Int) {
        val activity = activity ?: return
        val newsAccess = newsAccess ?: return
        val newsFeedConfiguration = newsFeedConfiguration ?: return
        val newsFeedProvider = newsFeedProvider ?: return
        val articles = newsFeedProvider.lastSuccessfulUpdate?.articles ?: return
        // The index is resolved against the provider's last successful update. If the fragment is
        // detached, no feed is configured, no update has succeeded yet or the entry is null, the
        // click is dropped, as is an index outside the current articles.
        val article = articles.getOrNull(index) ?: return

        NewsArticleActivity.startActivity(
            activity,
            newsAccess,
            userProfile,
            newsFeedConfiguration.articlesDisplayConfiguration,
            newsFeedConfiguration.adSlotIdentifier,
            localeContext,
            signInCallbacks,
            PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
            article,
            newsPaywall
        )
    }

    override fun onIssueClicked(issue: CatalogEntry, coverView: View) {
        val callbacks = callbacks ?: return
        // The cover view is passed on with the issue so the host can use it when opening the
        // issue.
        callbacks.onIssueSelected(issue, coverView)
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        // Both loaders report through this one method, so the reference check tells them apart;
        // any loader other than the main one is treated as secondary.
        if (loader === latestIssuesLoader) {
            // Cached even when the view does not exist yet, so onViewCreated can apply it later.
            mainIssues = issues
            mainIssuesView?.setIssues(issues)
        } else {
            var filteredIssues = issues

            val publishDateAdditionalSecondaryProducts = publishDateAdditionalSecondaryProducts
            val publishDateTimezone = publishDateTimezone
            // The filter runs only when both tags and timezone are set, comparing against the
            // current time; otherwise every secondary issue is kept.
            if (publishDateAdditionalSecondaryProducts != null && publishDateTimezone != null) {
                filteredIssues = CatalogEntryUtils.filterIssuesByTagOrDate(filteredIssues, publishDateAdditionalSecondaryProducts, publishDateTimezone, Date())
            }

            secondaryIssues = filteredIssues
            // The card is shown only while the filtered list has entries, so filtering everything
            // away hides a card that onViewCreated had left visible.
            if (secondaryIssues?.isNotEmpty() == true) {
                secondaryProductsCardView?.visibility = View.VISIBLE
            } else {
                secondaryProductsCardView?.visibility = View.GONE
            }

            secondaryIssuesView?.setIssues(secondaryIssues)
        }
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // Updates that arrive before onViewCreated, or feeds without articles, leave the card as
        // it was; this method only ever shows the card, never hides it again.
        if (newsCardView != null && responseContainsArticles(feed)) {
            newsCardView?.visibility = View.VISIBLE
            headlinesView?.setArticles(feed?.articles ?: arrayOf())
        }
    }

    override fun onPause() {
        super.onPause()

        // Mirrors the registration in onResume so no progress broadcasts are handled while paused.
        broadcastManager.unregisterReceiver(progressChangeReceiver)

        latestIssuesLoader.pause()
        secondaryIssuesLoader.pause()
    }

    override fun onResume() {
        super.onResume()

        // The receiver hears only the actions in the handler's own progress filter.
        broadcastManager.registerReceiver(progressChangeReceiver, ProgressChangeHandler.progressFilter)

        latestIssuesLoader.resume()
        secondaryIssuesLoader.resume()

        // Make sure we have fresh issues.
        latestIssuesLoader.refresh()
        secondaryIssuesLoader.refresh()

        // Re-check the news article access.
        newsAccess?.refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The swipe wrapper is given the scroll view, so pull-to-refresh can check it before
        // responding.
        scrollView = requireView().requireViewById(R.id.m_latest_issues_scroll_view)
        (requireView().findViewById<View>(R.id.m_issues_refresh_container) as SwipeRefreshLayoutScrollViewWrapper).setScrollView(scrollView)

        // A pull-to-refresh gesture runs this lambda, which asks the library sync to sync the
        // issues.
        lambdaRefreshController = LambdaRefreshController(requireView().requireViewById<SwipeRefreshLayoutScrollViewWrapper>(R.id.m_issues_refresh_container)) {
            LibrarySyncHolder.librarySync().syncIssues()
        }

        // When the profile has no UI configuration, a default one built from null supplies the
        // colours.
        val uiConfiguration = userProfile.uiConfiguration ?: AppUiConfiguration(null)
        val colorsConfiguration = uiConfiguration.colorsConfiguration

        mainProductsCardView = requireView().requireViewById<FrameLayout>(R.id.main_issues_card_view)
        secondaryProductsCardView = requireView().requireViewById<FrameLayout>(R.id.secondary_issues_card_view)
        // Hidden early when nothing secondary is configured; otherwise its visibility is left to
        // onIssuesLoaded.
        if (!secondaryProductsAvailable()) {
            secondaryProductsCardView?.visibility = View.GONE
        }

        mainProductsCardView?.background = colorsConfiguration.mainLatestIssuesBackground
        secondaryProductsCardView?.background = colorsConfiguration.secondaryLatestIssuesBackground

        val secondaryIssuesTitleView = requireView().requireViewById<TextView>(R.id.secondary_issues_title)
        secondaryIssuesTitleView.text = localeContext.getString(R.string.ui_latest_issues_supplements_title)
        requireView().requireViewById<TextView>(R.id.secondary_issues_title).setTextColor(colorsConfiguration.secondaryLatestIssuesTitleColor)

        val newsTitleView = requireView().requireViewById<TextView>(R.id.news_title)
        newsTitleView.text = localeContext.getString(R.string.ui_latest_issues_news_title)
        requireView().requireViewById<TextView>(R.id.news_title).setTextColor(colorsConfiguration.latestIssuesNewsTitleColor)

        // setIssues may receive null here when nothing has loaded yet; onIssuesLoaded fills it in
        // later.
        mainIssuesView = requireView().requireViewById<LatestIssuesView>(R.id.main_issues_view).apply {
            setGravity(Gravity.CENTER_HORIZONTAL)
            setIssues(mainIssues)
            setListener(this@LatestIssuesFragment)
            setIssuesTitleColor(colorsConfiguration.mainLatestIssuesIssueTitleColor)
        }

        secondaryIssuesView = requireView().requireViewById<LatestIssuesView>(R.id.secondary_issues_view).apply {
            setGravity(Gravity.START)
            setIssues(secondaryIssues)
            setListener(this@LatestIssuesFragment)
            setIssuesTitleColor(colorsConfiguration.secondaryLatestIssuesIssueTitleColor)
        }

        // Layout priorities depend on whether a news feed is configured
        if (newsFeedConfiguration?.url != null) {
            // With a feed the two issue views get priorities 0 and 1, without one 2 and 3.
            mainIssuesView?.setLayoutPriority(0)
            secondaryIssuesView?.setLayoutPriority(1)
        } else {
            mainIssuesView?.setLayoutPriority(2)
            secondaryIssuesView?.setLayoutPriority(3)
        }

        newsCardView = requireView().requireViewById<FrameLayout>(R.id.news_card_view)
        // The news card starts hidden and is shown only by onNewsFeedUpdated once a feed with
        // articles arrives.
        newsCardView?.visibility = View.GONE

        // The image loader factory is set only when one was created in onCreate.
        headlinesView = requireView().requireViewById<HeadlinesView>(R.id.headlines_view).apply {
            setListener(this@LatestIssuesFragment)
            newsFeedFrontImageLoaderFactory?.let { setImageLoaderFactory(it) }
        }

        // Loads start as soon as the views exist; onResume asks for a refresh again after this.
        latestIssuesLoader.refresh()
        secondaryIssuesLoader.refresh()

        // A tab the user can see fetches the feed now; a hidden tab only preloads it, and
        // setUserVisibleHint fetches once it becomes visible.
        if (getUserVisibleHint()) {
            newsFeedProvider?.update()
        } else {
            newsFeedProvider?.preload()
        }
    }

    override fun resetScroll() {
        scrollView?.smoothScrollTo(0, 0)
    }

    /**
     * A tab coming into view asks for a fresh feed; with no provider nothing happens.
     */
    public override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            newsFeedProvider?.update()
        }
    }

    /**
     * A tab matches when its main product tags equal this fragment's main products.
     */
    public override fun matches(tabConfiguration: TabConfiguration): Boolean {
        // toList compares element by element in order, so ["a","b"] against ["b","a"] gives false,
        // and null tags never match.
        return tabConfiguration.mainProductTags?.toList() == mainProducts.toList()
    }

    /**
     * The main view is searched first; the secondary view is asked only when the main one returns
     * null.
     */
    override fun getIssueViewHolder(issueId: UUID): IssueViewHolder? {
        return mainIssuesView?.getIssueViewHolder(issueId)
            ?: secondaryIssuesView?.getIssueViewHolder(issueId)
    }

    companion object {

        @JvmStatic
        fun newInstance(
            mainProducts: Array<String>,
            secondaryTags: Array<String>?,
            organizationTag: String?,
            publishDateAdditionalSecondaryProductTags: Array<String>?,
            publishDateTimezone: String?,
            newsFeedConfiguration: NewsFeedClientConfiguration?,
            position: Int,
            allAccessEntitlementProductTags: Array<String>?
        ): LatestIssuesFragment {
            // These keys must stay in step with those read in onCreate; null arrays and strings
            // are stored as null and read back as null.
            val bundle = Bundle()
            bundle.putStringArray("main_product_ids", mainProducts)
            bundle.putStringArray("secondary_product_ids", secondaryTags)
            bundle.putStringArray("publish_date_additional_secondary_product_tags", publishDateAdditionalSecondaryProductTags)
            bundle.putString("organization_tag", organizationTag)
            bundle.putString("publish_date_timezone", publishDateTimezone)
            bundle.putInt("position", position)
            bundle.putParcelable("news_feed_configuration", newsFeedConfiguration)
            bundle.putStringArray("all_access_entitlement_product_tags", allAccessEntitlementProductTags)
            val fragment = LatestIssuesFragment()
            fragment.setArguments(bundle)
            return fragment
        }
    }

}
