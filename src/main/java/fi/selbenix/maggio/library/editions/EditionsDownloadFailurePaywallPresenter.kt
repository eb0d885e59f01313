package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.EditionsErrorAssetMapping
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter

/**
 * Shows the paywall page of the purchase flow when the user may not download an edition: the page
 * gets the edition as its "issue" context, and the download request goes on once the user has
 * signed in or bought access there.
 */
class EditionsDownloadFailurePaywallPresenter(val errorAssetMapping: EditionsErrorAssetMapping?) {

    /**
     * Presents the paywall about [edition] in the open library screen; [requestCompletable] runs
     * when the page completes (sign-in or purchase). False when no page can be shown now: no open
     * screen, or the app has no paywall or asset pack page.
     */
    fun presentPaywall(edition: Edition, requestCompletable: RequestCompletable): Boolean {
        val factory = Provider.purchaseFlowViewPresenterFactory.value ?: return false
        val scope = Provider.activityScope.value ?: return false
        val presenter = factory.presenterFromAsset(AssetPackHtmlFile.PaywallScreen.relativePath, scope)
            ?: return false
        presenter.presentView(
            injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition),
            requestCompletable = requestCompletable,
        )
        return true
    }
}
