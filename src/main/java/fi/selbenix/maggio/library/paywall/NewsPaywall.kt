package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import java.util.Date

class NewsPaywall(
        val meter: NewsPaywallMeter,
        private val fullArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
        private val entitlementsProvider: EntitlementsProvider,
        private val disposeBag: CompositeDisposable,
) {

    private val articleListeners: MutableMap<NewsArticleIdentification, MutableSet<WeakReference<NewsPaywallArticleAccessStateListener>>> = mutableMapOf()
    private val stateListeners: MutableSet<WeakReference<NewsPaywallStateListener>> = mutableSetOf()

    /**
     * A new JWT can change the state of every article and the general paywall state, so both kinds
     * of listener are notified.
     */
    init {
        entitlementsProvider.jwtObservable
                .subscribeBy { _ ->
                    notifyAllListenersOfChangedArticleStates()
                    notifyAllStateListenersDidChangeState()
                }
                .disposeIn(disposeBag)

        meter.periodChangeListener = {
            notifyAllListenersOfChangedArticleStates()
            notifyAllStateListenersDidChangeState()
        }
    }

    /**
     * Access state string that can be sent to HTML context.
     */
    fun accessHtmlContextStateForArticle(article: NewsArticle?): Single<String> {
        if(article == null) {
            // With no article, the HTML context gets "unknown".
            return Single.just(accessHtmlContextStateWithAccessState(NewsArticleAccessState.Unknown))
        }

        return accessStateForArticle(article).map { accessState ->
            accessHtmlContextStateWithAccessState(accessState)
        }
    }

    fun accessStateForArticle(article: NewsArticle): Single<NewsArticleAccessState> {
        // Mapping and subscribers run on the UI scheduler, so the meter and listener collections
        // are only touched from the UI thread here.
        return fullArticleProvider(article).observeOn(UiScheduler.scheduler).map { fullArticle ->
            accessState(fullArticle)
        }
    }

    /**
     * Request access to an article. Depending on meter state, metered paywall status changes to
     * reflect this item counting against the free article usage.
     */
    fun requestMeteredAccessToArticle(article: NewsArticle) {
        accessStateForArticle(article).subscribeBy(onSuccess = { accessState ->
            when (accessState) {
                NewsArticleAccessState.Unknown -> Unit
                // If article is already full due to e.g. full metered paywall or same article already used, or the user has access, this is a no-op
                is NewsArticleAccessState.HasAccess,
                is NewsArticleAccessState.MeteredPaywallFull,
                is NewsArticleAccessState.NoAccess,
                is NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
                is NewsArticleAccessState.NeedsPremiumAccess,
                is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> Unit
                is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> {
                    // The state was computed asynchronously, so the meter may have filled since
                    // then. Checking again keeps the meter from counting past its limit.
                    if (meter.areAllFreeArticlesUsed) {
                        // This situation can happen when a user has a lingering UI for
                        // an unlocked article that they request access to after the metered paywall becomes full
                        Log.debug("Trying to get request access for article when metered paywall is full: $article")
                        return@subscribeBy
                    }

                    meter.useFreeArticle(article.publisherId)

                    // Using the last free article changes the state of every metered article, so
                    // all article listeners are notified. Otherwise only this article's state
                    // changed.
                    if (meter.areAllFreeArticlesUsed) {
                        notifyAllListenersOfChangedArticleStates()
                    } else {
                        notifyDidChangeAccessState(NewsArticleIdentification(article))
                    }
                    notifyAllStateListenersDidChangeState()
                }
            }
        }).disposeIn(disposeBag)
    }

    /**
     * Create listener for article changes.
     */
    fun addArticleListener(listener: NewsPaywallArticleAccessStateListener, article: NewsArticleIdentification) {
        // Each call wraps the listener in a new WeakReference, and WeakReference compares by
        // identity. Adding the same listener twice therefore notifies it twice.
        articleListeners[article] = (articleListeners[article] ?: mutableSetOf())
                .also { it.add(WeakReference(listener)) }
    }

    /**
     * Create listener for general state changes.
     */
    fun addStateListener(listener: NewsPaywallStateListener) {
        stateListeners.add(WeakReference(listener))
    }

    /**
     * Remove existing paywall listener.
     */
    fun removeStateListener(listener: NewsPaywallStateListener) {
        // This matches on the referent. References whose listener was collected stay in the set
        // and are skipped when notifying.
        stateListeners.removeAll { it.get() == listener }
    }

    val numberOfUsedFreeArticles : Int
        get() = meter.numberOfUsedFreeArticles()

    /**
     * The meter's free article count is narrowed to Int here.
     */
    val numberOfFreeArticlesForPeriod : Int
        get() = meter.freeArticlesPerPeriod.toInt()

    val numberOfRemainingFreeArticles: Int
        get() = meter.numberOfRemainingFreeArticles()


    val remainingFreeArticlesStateText: String
        get() = meter.remainingFreeArticlesStateText

    val getAccessText: String
        get() = meter.getAccessText

    fun paymeterConsumedByArticle(article: NewsArticle): Boolean {
        return meter.hasAccessTo(article.publisherId)
    }

    fun debug_resetMeter() {
        meter.debug_resetMeter()
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }

    private fun accessHtmlContextStateWithAccessState(accessState: NewsArticleAccessState): String {
        return when (accessState) {
            NewsArticleAccessState.Unknown -> "unknown"
            is NewsArticleAccessState.HasAccess -> "access"
            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall,
            is NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            is NewsArticleAccessState.MeteredPaywallFull -> "metered"
            NewsArticleAccessState.NoAccess,
            is NewsArticleAccessState.NeedsPremiumAccess,
            is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> "no_access"
        }
    }

    /**
     * The order of checks decides the state. A null or empty entitlement list means free access.
     * Entitlements the user holds win next. For metered articles, the meter's required
     * entitlements come before the meter itself, and an article already counted by the meter keeps
     * access even once the meter is full.
     */
    private fun accessState(article: NewsArticleFeedArticle): NewsArticleAccessState {
        val articleAccessEntitlements = article.accessEntitlements
                ?: return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Free)

        if (articleAccessEntitlements.isEmpty()) {
            return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Free)
        }

        // A null metered flag counts as non-metered, so such an article never touches the meter.
        if (article.metered != true) {
            // Non-metered articles have access only if the user has required entitlements
            return findAccessState(articleAccessEntitlements)
                    ?: if (article.prefersOverlayPaywall) {
                        NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay
                    } else {
                        NewsArticleAccessState.NeedsPremiumAccess
                    }
        }

        // Metered articles are always accessible, if user has required entitlements
        findAccessState(articleAccessEntitlements)?.let {
            return it
        }

        if (meter.meterConfig.requiredEntitlements.isNotEmpty()) {
            // Metered entitlement article, without required entitlement will show paywall, but do not count towards the daily article allowance
            val currentEntitlements = entitlementsProvider.jwt
                    ?.let { Jwt(it).entitlements }
                    .orEmpty()

            // The meter needs at least one of its required entitlements in the current JWT. With
            // no JWT the set is empty, so this returns NoAccess without using up a free article.
            if (meter.meterConfig.requiredEntitlements.none { it in currentEntitlements }) {
                return NewsArticleAccessState.NoAccess
            }
        }

        // If the meter has already been consumed by this exact article, access is ok
        // Show always the meter if this article was just read, so we don't end up showing the full paywall at that moment
        if (meter.hasAccessTo(article.publisherId)) {
            return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Meter)
        }

        if (meter.areAllFreeArticlesUsed) {
            // With this setting, an exhausted meter shows the premium paywall instead of the
            // metered-full state.
            return if (meter.meterConfig.showFullPaywallWhenAllArticlesUsed) {
                // Controller for the paywall can request the full paywall context to be shown with this setting,
                // meaning there is essentially same as if no entitlement was required to unlock the premium access
                NewsArticleAccessState.NeedsPremiumAccess
            } else {
                NewsArticleAccessState.MeteredPaywallFull
            }
        }

        return NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
    }

    private fun findAccessState(articleAccessEntitlements: List<String>): NewsArticleAccessState? {
        // Any single entitlement shared with the article is enough. An empty current list yields
        // null.
        if (entitlementsProvider.currentEntitlements.any { it in articleAccessEntitlements }) {
            return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Entitlements)
        }

        return null
    }

    private fun notifyAllListenersOfChangedArticleStates() {
        articleListeners.keys.forEach { notifyDidChangeAccessState(it) }
    }

    private fun notifyAllStateListenersDidChangeState() {
        stateListeners.forEach { sub ->
            sub.get()?.newsPaywallDidChangeState(this)
        }
    }

    private fun notifyDidChangeAccessState(article: NewsArticleIdentification) {
        articleListeners[article]?.forEach { sub ->
            sub.get()?.newsPaywallDidChangeAccessState(this, article)
        }
    }

    companion object {

        fun create(
                context: Context,
                newsPaywallMeterConfig: NewsPaywallMeterConfig?,
                fullArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
                entitlementsProvider: EntitlementsProvider,
                disposeBag: CompositeDisposable
        ): NewsPaywall {
            // Without a meter config no metered article is free.
            val newsPaywallMeter = NewsPaywallMeter(
                    newsPaywallMeterConfig ?: NewsPaywallMeterConfig(),
                    SharedPreferencesMeterDataStore(context),
                    NormalClock(),
                    scheduleTimer = { fireDate, action ->
                        val timerWork = HandlerRunner()
                        timerWork.schedule((fireDate.time - Date().time), action)
                        timerWork
                    }
            )
            return NewsPaywall(
                    newsPaywallMeter,
                    fullArticleProvider,
                    entitlementsProvider,
                    disposeBag,
            )
        }
    }
}
