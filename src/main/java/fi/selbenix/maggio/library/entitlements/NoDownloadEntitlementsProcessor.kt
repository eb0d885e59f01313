/*
 * Handles an issue the user may not download by asking the shared paywall presenter, when one is
 * set, to show its paywall if needed.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.paywall.PaywallViewPresenterHolder
import java.util.UUID

class NoDownloadEntitlementsProcessor {
    fun processIssueWithNoAccessToDownload(uuid: UUID) {
        PaywallViewPresenterHolder.paywallViewPresenter?.showPaywallViewIfNeeded()
    }
}
