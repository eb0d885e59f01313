/*
 * A fragment that shows one news feed tab. It reads its feed configuration and tab details from
 * its arguments, gets a feed provider, and sends each feed update either to the list controller
 * or, when the feed carries an asset, to a purchase-flow presenter in an alternate container. Page
 * changes from the front-section notifier switch banner ads on and off and push the active state
 * into a subject, and that subject gates impression beacon posting. Subscriptions made in onCreate
 * go in disposeBag until onDestroy, and those tied to the current view go in viewDisposeBag, which
 * is cleared in onDestroyView.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentN3kListBinding
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

public class News3000Fragment : Fragment(), ViewModelUpdater.Listener, TabConfigEquality,
    ScrollableFragment, FrontSectionChangeNotifier.FrontSectionChangeNotifierListener,
    NewsFeedProviderImpl.NewsFeedUpdateListener {

    /**
     * Read lazily, first in onCreate. The !! throws if the argument is missing or of another type;
     * newInstance always puts it.
     */
    private val feedConfiguration: NewsFeedClientConfiguration by lazy {
        val arguments = requireArguments()
        // API 33 and later use the typed overload. Older levels use the deprecated untyped call
        // with a safe cast.
        val configuration = if (Build.VERSION.SDK_INT >= 33) {
            arguments.getParcelable("news_list_configuration", NewsFeedClientConfiguration::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable("news_list_configuration") as? NewsFeedClientConfiguration
        }
        configuration!!
    }

    private val userProfile: UserProfile = Provider.static.userProfile

    private val frontSectionChangeNotifier: FrontSectionChangeNotifier =
        Provider.static.frontSectionChangeNotifier

    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator =
        Provider.static.remoteDataUpdateCoordinator

    /**
     * Stays 0 until onCreate reads the "position" argument, which falls back to -1 when the
     * argument is absent.
     */
    override var position: Int = 0

    /**
     * View models made through the default factory get no extras, so the fragment's arguments are
     * not passed to them.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    private var newsListController: News3000ListController? = null
    private var newsFeedProvider: NewsFeedProviderImpl? = null
    private var viewModelUpdater: ViewModelUpdater? = null

    private var latestNewsFeed: NewsFeed? = null

    /**
     * Both getters read Provider.async again on each access, so they stay null until the async
     * providers exist.
     */
    private val adViewProviderRegistry: AdViewProviderRegistry?
        get() = Provider.async?.adViewProviderRegistry

    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    /**
     * Does nothing when no feed provider was obtained in onCreate.
     */
    public fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    private var isDynamicContent: Boolean = false

    /**
     * Changed only in onPageSelected, and only when this tab becomes or stops being the current
     * page.
     */
    private var isActiveForTheUser: Boolean = false

    /**
     * Has no initial value, so the beacon pipeline's combineLatest emits nothing until
     * onPageSelected first runs. Being a BehaviorSubject, it replays the current state to a
     * pipeline built for a later view.
     */
    private val isActivePublisher = BehaviorSubject.create<Boolean>()
    private val disposeBag = CompositeDisposable()
    // The subscriptions to the controller of the current view, cleared when the view goes.
    private val viewDisposeBag = CompositeDisposable()

    /**
     * Returns without subscribing when the factory or its beacon poster is missing. The
     * subscription lasts until the view is destroyed.
     */
    private fun setUpImpressionBeacons(newsListController: News3000ListController) {
        val newsFeedProviderFactory = newsFeedProviderFactory ?: return
        val impressionBeaconPoster = newsFeedProviderFactory.getImpressionBeaconPoster() ?: return

        // The filter sits before scan, so emissions made while inactive never reach the
        // accumulator. If {1,2} was visible when the tab went inactive and {1,2} is visible when
        // it comes back, nothing is posted again. The seed pair yields an empty first set, which
        // posts nothing.
        Observable
            .combineLatest(isActivePublisher, newsListController.visibleNewsIndexesObservable, ::Pair)
            .filter { it.first }
            .map { it.second }
            // Emits only the indexes that were not part of the previous emission
            .scan(setOf<NewsListIndex>() to setOf<NewsListIndex>()) { (items, _), currentItems ->
                val difference = currentItems.minus(items)
                // The accumulator keeps the previous visible set beside the difference. For example,
                // visible {1,2} emits {1,2}, visible {1,2,3} after that emits {3}, and {1,2,3} again
                // emits nothing.
                return@scan currentItems to difference
            }
            .map { it.second }
            .subscribeBy {
                // Beacons are posted only when every link from the positioned item down to its
                // article is non-null.
                it.forEach { index ->
                    newsListController.positionedItemAtIndex(index).article
                        ?.articleItem
                        ?.articleInfo
                        ?.article
                        ?.impressionBeacons
                        ?.run(impressionBeaconPoster::postToBeacons)
                }
            }
            .disposeIn(viewDisposeBag)
    }

    public companion object {

        public const val IS_DYNAMIC_CONTENT: String = "is_dynamic_content"
        public const val SECTION: String = "section"

        @JvmStatic
        public fun newInstance(
            position: Int,
            newsFeedClientConfiguration: NewsFeedClientConfiguration,
            groupId: String,
            section: String,
            dynamicContent: Boolean = false
        ): News3000Fragment {
            // These keys are read back in onCreate and by feedConfiguration.
            return News3000Fragment().apply {
                arguments = Bundle().apply {
                    putInt("position", position)
                    putParcelable("news_list_configuration", newsFeedClientConfiguration)
                    putString("group_id", groupId)
                    putString(SECTION, section)
                    putBoolean(IS_DYNAMIC_CONTENT, dynamicContent)
                }
            }
        }
    }

    private var binding: MFragmentN3kListBinding? = null
    private var groupId: String? = null
    private var section: String? = null
    private var isAuthSection: Boolean = false
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
    private val mediaUploadHelper = WebViewMediaUploadHelper(this)
    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()

        // Reading feedConfiguration here forces the lazy lookup, so a bad argument fails at
        // creation.
        isAuthSection = feedConfiguration.sendAuthorizationHeader
        // Null while the async factory is unavailable. It is not fetched again later, and every
        // call through newsFeedProvider then does nothing.
        newsFeedProvider = newsFeedProviderFactory?.getNewsFeedProvider(feedConfiguration)
        position = arguments.getInt("position", -1)
        groupId = arguments.getString("group_id", null)
        section = arguments.getString(SECTION, "")
        isDynamicContent = arguments.getBoolean(IS_DYNAMIC_CONTENT, false)

        // Auth sections reload the feed whenever the JWT or the OAuth credentials change.
        if (isAuthSection) {
            Provider
                .asyncOptionalSingle { it.entitlementsProvider }
                .toObservable()
                .flatMap { entitlementsProviderOptional ->
                    entitlementsProviderOptional.value?.jwtObservable ?: Observable.just(Optional(null))
                }
                .subscribeBy {
                    startFeedUpdate()
                }
                .disposeIn(disposeBag)

            Provider
                .asyncOptionalSingle { it.oauth2LoginManager }
                .subscribeBy {
                    // The flow is collected in lifecycleScope, so collection ends when the
                    // fragment is destroyed.
                    it.value
                        ?.credentialsDidChangeFlow
                        ?.onEach {
                            startFeedUpdate()
                        }
                        ?.launchIn(lifecycleScope)
                }
                .disposeIn(disposeBag)
        }


        // Removed again in onDestroy, so feed updates reach this fragment through its whole
        // lifetime, including while it has no view.
        newsFeedProvider?.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = MFragmentN3kListBinding.inflate(inflater, container, false)

        val context = requireContext()
        // The weak reference keeps the ad factory lambda from holding the container alive.
        val containerRef = WeakReference(container)
        bannerAdViewProvider = FrontSectionBannerAdViewProvider(
            context,
            { adProvider, adData ->
                val container = containerRef.get() ?: return@FrontSectionBannerAdViewProvider null
                // Pixel sizes are converted to dp. A width of 0 means the container has not been
                // laid out, so no ad view is created.
                val widthInDp = Helpers.convertPixelsToDp(context, container.width).toInt()
                val heightInDp = Helpers.convertPixelsToDp(context, container.height).toInt()

                if (widthInDp != 0) {
                    return@FrontSectionBannerAdViewProvider adViewProviderRegistry?.createAdView(
                        adProvider,
                        adData,
                        widthInDp,
                        heightInDp
                    )
                } else {
                    return@FrontSectionBannerAdViewProvider null
                }
            },
            FrontSectionBannerAdStorage()
        )

        // A view recreated while this tab is active gets a new provider, which must show ads
        // straight away.
        if (isActiveForTheUser) {
            bannerAdViewProvider!!.adsAreVisible = true
        }

        frontSectionChangeNotifier.addListener(this)
        // Runs onPageSelected directly when this tab is already the current page, so the active
        // state and ads do not wait for the next page change.
        if (frontSectionChangeNotifier.currentPage == position) onPageSelected(position)

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The key combines group and position. Group "sports" at position 2 gives "sports-2", and
        // a null group gives "group-2".
        val newsListController = News3000ListController(
            requireActivity(),
            userProfile,
            feedConfiguration,
            section ?: "",
            groupId,
            "${groupId ?: "group"}-$position",
            view,
            view.findViewById(R.id.m_n3k_content_view),
            newsFeedProvider?.url,
            newsFeedProvider,
            isDynamicContent,
            adPlacementProviderContext = bannerAdViewProvider,
            lifecycleScope = lifecycleScope
        )

        newsListController
            .requestFeedRefreshObservable
            .subscribeBy {
                // With a connection the feed reloads. Without one, the controller's refresh
                // indicator is cancelled.
                runIfInternet(context, onInternet = {
                    startFeedUpdate()
                }, onNoInternet = {
                    this@News3000Fragment.newsListController?.cancelRefreshing()
                })
            }
            .disposeIn(viewDisposeBag)

        // Stored before view.post and the refresh callback run, since both read the field rather
        // than the local.
        this.newsListController = newsListController

        // Posting defers viewDidAppear until the view's message queue runs. If the controller has
        // been cleared by then, a warning is logged.
        view.post {
            this.newsListController?.viewDidAppear() ?: Log.warn("missed n3k viewDidAppear event")
        }

        setUpImpressionBeacons(newsListController)

        newsListController
            .externalUrlOpenObservable
            .subscribeBy {
                // The fragment may be detached when the event arrives, in which case the URL is
                // not opened.
                val context = context ?: return@subscribeBy
                CommonIntentLauncher.openUrlInExternalBrowser(it.toString(), context)
            }
            .disposeIn(viewDisposeBag)
    }

    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val url = tabConfiguration.newsFeedConfig?.url
        // A tab with no feed URL never matches.
        return url != null && url == feedConfiguration.url
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        newsFeedProvider?.let {
            // Created only when a feed provider exists. It receives the visible hint as it stands
            // at that moment.
            viewModelUpdater = ViewModelUpdater(it, this, userVisibleHint, remoteDataUpdateCoordinator)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registers the fragment for configuration callbacks. Unregistered in onDetach.
        context.registerComponentCallbacks(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListController?.onConfigurationChanged(newConfig)
    }

    /**
     * Ad visibility changes only on a transition, but the state is published on every call. For
     * position 2: selecting 2 activates, selecting 3 deactivates, and selecting 3 again just emits
     * false again.
     */
    override fun onPageSelected(position: Int) {
        if (isActiveForTheUser && this.position != position) {
            isActiveForTheUser = false
            bannerAdViewProvider?.adsAreVisible = false
        } else if (!isActiveForTheUser && this.position == position) {
            isActiveForTheUser = true
            bannerAdViewProvider?.adsAreVisible = true
        }
        isActivePublisher.onNext(isActiveForTheUser)
    }

    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        val newsFeed = newsFeed ?: return
        // updateViews runs before latestNewsFeed is replaced, so it compares the new asset with
        // the previous one. Null feeds are ignored and keep the old value.
        updateViews(newsFeed, latestNewsFeed)
        latestNewsFeed = newsFeed
    }

    override fun onViewModelUpdate(viewModel: ViewModel) {
        newsListController?.setViewModel(viewModel)
    }

    override fun resetScroll() {
        newsListController?.scrollToTop()
    }

    override fun onResume() {
        super.onResume()
        startFeedUpdate()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && isAuthSection) {
            startFeedUpdate()
        }
    }

    private fun updateViews(newsFeed: NewsFeed, previousNewsFeed: NewsFeed?) {
        // Without a view the update is dropped, but onNewsFeedUpdated still records the feed as
        // latest.
        val binding = binding ?: return

        val alternateViewContainer = binding.mAlternateViewContainer
        val newsArticlesContainer = binding.mN3kContentView
        val newsArticlesScrollContainer = binding.mN3kContentScrollView

        val asset = newsFeed.asset

        if (asset != null) {
            val assetHasChanged = newsFeed.asset != previousNewsFeed?.asset
            val alternateViewIsVisible = alternateViewContainer.isVisible
            val purchaseFlowViewPresenter = purchaseFlowViewPresenter

            // The same asset with its presenter still showing only refreshes the presenter's
            // context rather than rebuilding it.
            if (!assetHasChanged && alternateViewIsVisible && purchaseFlowViewPresenter != null) {
                purchaseFlowViewPresenter.updateContext()
                return
            } else {
                purchaseFlowViewPresenter?.dispose(true)
                alternateViewContainer.isVisible = true
                newsArticlesContainer.isVisible = false
                newsArticlesScrollContainer.isVisible = false
                // The presenter field is set inside the callback. A null factory leaves it null
                // and nothing is presented.
                Provider.purchaseFlowViewPresenterFactory.last { factory ->
                    this.purchaseFlowViewPresenter = factory?.presenterFromAsset(
                        asset,
                        viewLifecycleOwner.lifecycleScope,
                        alternateViewContainer,
                        PurchaseFlowViewPresenter.Configuration(
                            waitForLoginWhenNeeded = true,
                            allowOffers = true
                        ),
                        mediaUploadHelper,
                        completion = {
                            Provider.fragmentPresenter.last { fragmentPresenter ->
                                if (isDynamicContent && fragmentPresenter != null) {
                                    // Popping happens only for dynamic content, and a failure is
                                    // logged instead of propagating.
                                    try {
                                        fragmentPresenter.popFragment()
                                    } catch (throwable: Throwable) {
                                        Log.warn(throwable)
                                    }
                                }
                            }
                        }
                    )?.apply {
                        presentView()
                    }
                }
            }

            // Pull-to-refresh stays disabled while the alternate view is shown.
            binding.mNewsListRefreshContainer.isEnabled = false
        } else {
            // A feed without an asset tears down any presenter and its views before the list is
            // shown again.
            purchaseFlowViewPresenter?.dispose(true)
            purchaseFlowViewPresenter = null
            alternateViewContainer.removeAllViews()
            alternateViewContainer.isVisible = false
            newsArticlesContainer.isVisible = true
            newsArticlesScrollContainer.isVisible = true

            newsListController?.onFeedUpdated(newsFeed)

            binding.mNewsListRefreshContainer.isEnabled = true
        }
    }

    override fun onDestroyView() {
        // The controller is notified before viewDisposeBag is cleared. The field itself is kept
        // until onDestroy.
        newsListController?.onDestroyView()
        newsListController?.viewDidDisappear() ?: Log.warn("missed n3k viewDidDisappear event")
        viewDisposeBag.clear()
        // Clearing the binding makes later updateViews calls return early until a new view exists.
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        viewModelUpdater?.onDestroy()
        frontSectionChangeNotifier.removeListener(this)
        newsFeedProvider?.removeListener(this)
        bannerAdViewProvider?.invalidate()
        // Dispose rather than clear, since nothing is added to this bag after onCreate.
        disposeBag.dispose()
        viewModelUpdater = null
        newsListController = null
        bannerAdViewProvider = null
        super.onDestroy()
    }

    override fun onDetach() {
        // Pairs with the registration in onAttach.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }
}
