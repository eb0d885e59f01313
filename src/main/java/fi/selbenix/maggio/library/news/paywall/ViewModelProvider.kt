package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessSource
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.rxjava.disposables.Disposable

/**
 * The paywall's [ViewModel] of each article, from the article's access state in [paywall] and the
 * asset pack's pages ([htmlProvider]). The state is looked up when an article is first asked for
 * (the paywall needs the full article for it); until it is known the article shows no paywall, and
 * [onStateKnown] is told when it is. Without a paywall nothing is shown.
 */
class ViewModelProvider(
    private val paywall: NewsPaywall?,
    private val htmlProvider: AssetPackHtmlProvider,
    var onStateKnown: (NewsArticle) -> Unit = {},
) {
    private val states = mutableMapOf<NewsArticleIdentification, NewsArticleAccessState>()
    private val lookups = mutableMapOf<NewsArticleIdentification, Disposable>()

    fun viewModel(article: NewsArticle): ViewModel {
        val paywall = paywall ?: return ViewModel()
        val id = NewsArticleIdentification(article)
        val state = states[id] ?: run {
            lookUp(paywall, article, id)
            return ViewModel()
        }
        val meterStripText = paywall.remainingFreeArticlesStateText.takeIf { showsMeterStrip(state) }
        return when (state) {
            NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> ViewModel(
                meterOverlayFile = htmlProvider.paywallScreenFile,
                meterStripText = meterStripText,
                meterStripGetAccessText = paywall.getAccessText.takeIf { meterStripText != null },
            )
            NewsArticleAccessState.MeteredPaywallFull,
            NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            NewsArticleAccessState.NeedsPremiumAccess,
            NewsArticleAccessState.NoAccess -> ViewModel(
                paywallFile = htmlProvider.paywallScreenFile,
                meterStripText = meterStripText,
                meterStripGetAccessText = paywall.getAccessText.takeIf { meterStripText != null },
            )
            NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> ViewModel(
                paywallOverlayFile = htmlProvider.paywallScreenFile,
            )
            is NewsArticleAccessState.HasAccess -> ViewModel(
                meterStripText = meterStripText,
                meterStripGetAccessText = paywall.getAccessText.takeIf { meterStripText != null },
            )
            NewsArticleAccessState.Unknown -> ViewModel()
        }
    }

    /** Forgets the known states (after the paywall's state changed), so they are looked up again. */
    fun invalidate() {
        lookups.values.forEach { it.dispose() }
        lookups.clear()
        states.clear()
    }

    private fun lookUp(paywall: NewsPaywall, article: NewsArticle, id: NewsArticleIdentification) {
        if (lookups.containsKey(id)) return
        lookups[id] = paywall.accessStateForArticle(article).subscribe({ state ->
            states[id] = state
            onStateKnown(article)
        }, { error ->
            Log.warn("Paywall state of ${article.publisherId} unknown: $error")
            states[id] = NewsArticleAccessState.Unknown
        })
    }

    /** The meter strip shows while the meter decides: not for entitled or free articles. */
    private fun showsMeterStrip(state: NewsArticleAccessState): Boolean = when (state) {
        is NewsArticleAccessState.HasAccess -> state.source == NewsArticleAccessSource.Meter
        NewsArticleAccessState.CanBeAccessedViaMeteredPaywall,
        NewsArticleAccessState.MeteredPaywallFull -> true
        else -> false
    }
}
