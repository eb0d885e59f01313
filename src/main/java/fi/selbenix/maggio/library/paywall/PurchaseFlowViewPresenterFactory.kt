package fi.selbenix.maggio.library.paywall

import android.view.ViewGroup
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.rxjava.Single
import kotlinx.coroutines.CoroutineScope

/**
 * Makes purchase-flow presenters for the activity's pages, e.g. an asset pack page that a news
 * tab shows in place of its feed.
 */
class PurchaseFlowViewPresenterFactory(
    private val httpServerPort: Int,
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext?,
    private val accessInformation: Single<String>,
    private val purchaseManager: PurchaseManager?,
) {
    /**
     * A presenter of the asset pack's page [asset] in [container] (the factory's container when
     * null), or null when the pack has no such page. [completion] runs after a completed purchase.
     */
    fun presenterFromAsset(
        asset: String,
        scope: CoroutineScope,
        container: ViewGroup? = null,
        configuration: PurchaseFlowViewPresenter.Configuration = PurchaseFlowViewPresenter.Configuration(),
        mediaUploadHelper: WebViewMediaUploadHelper? = null,
        completion: (() -> Unit)? = null,
    ): PurchaseFlowViewPresenter? {
        val file = AssetPackHtmlFile.File(asset)
        htmlProvider.file(file) ?: return null
        val presenter = PurchaseFlowViewPresenter(
            httpServerPort = httpServerPort,
            htmlProvider = htmlProvider,
            initialHtmlFile = file,
            containerView = container ?: containerView,
            paywall = paywall,
            iapContext = iapContext,
            accessInformation = accessInformation,
            scope = scope,
            configuration = configuration,
            mediaUploadHelper = mediaUploadHelper,
        )
        presenter.listener = PurchaseFlowInteractor(presenter, purchaseManager, iapContext, completion)
        return presenter
    }
}
