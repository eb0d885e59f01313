/*
 * Builds the buttons and no-access message for the latest-issue view from the current issue, the
 * user's sign-in state, entitlements and product-access descriptions. It hands each result to
 * viewModelListener as a LatestIssueButtonsViewModel. At construction it registers itself with the
 * user profile, the product access provider and the entitlements provider. Config, access and
 * download callbacks all lead to viewModel() being rebuilt and republished. Button clicks are
 * passed on to interactionListener, and onDestroy removes only the entitlements listener.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.text.TextUtils
import android.view.View

import com.timesunion.newsapp.R

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.model.ProductAccessInformation
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.util.ProgressChangeHandler

import java.util.UUID

public class LatestIssueViewInteractor(context: Context) : UserProfile.AppConfigListener, ProductAccessInformationProvider.UpdateListener, ProgressChangeHandler.SimpleListener, IssueAccessInformationProvider.Listener {

    public var interactionListener: LatestIssueViewInteractor.LatestIssueViewInteractionListener? = null
    public var issue: CatalogEntry? = null
        set(value) {
            // The flag is cleared only when the uuid changes, so setting the same issue again
            // keeps a running download's cancel button; two nulls count as equal.
            if (value?.uuid != field?.uuid) {
                this.isDownloading = false
            }
            field = value
            // Every assignment republishes the model, even when the value is unchanged.
            this.viewModelListener?.onViewModelUpdate(this.viewModel())
        }
    public var isDownloading: Boolean = false
    public var viewModelListener: LatestIssueViewInteractor.LatestIssueViewInteractorViewModelListener? = null

    /**
     * If newInstance returns null, checkNotNull throws IllegalStateException with this message, so
     * construction fails instead of keeping a null profile.
     */
    private val userProfile: UserProfile = checkNotNull(UserProfile.newInstance(context)) {
        "could not get userprofile"
    }
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val productAccessInformationProvider = ProductAccessInformationProvider
    private val entitlementsProvider: MultiEntitlementsProvider = MultiEntitlementsProviderHolder.multiEntitlementsProvider

    init {
        this.userProfile.addAppConfigListener(this)
        this.productAccessInformationProvider.setUpdateListener(this)
        this.entitlementsProvider.addAccessInformationUpdatesListener(this)
    }

    /**
     * With no issue this returns a null description and no buttons; otherwise it picks either the
     * download branch or the sign-in and purchase branch.
     */
    private fun viewModel(): LatestIssueButtonsViewModel {
        val buttonModels = mutableListOf<LatestIssueButtonViewModel>()
        var description: String? = null
        this.issue?.let {
            val access = this.entitlementsProvider.accessToIssue(it)
            val shouldShowSignIn = !this.userProfile.isAuthenticated
            // Download needs granted access, or unknown access while signed in; for example, a
            // signed-out user with UNKNOWN access gets no download button.
            val shouldShowDownload = access == IssueAccess.HAS_ACCESS ||
                (access == IssueAccess.UNKNOWN && this.userProfile.isAuthenticated)
            // Only a signed-in user without access gets the description and the optional action
            // button; signed-out users get no description.
            if (!shouldShowDownload && !shouldShowSignIn) {
                val productDescription = this.getProductAccessDescription(it.productTag)
                description = this.getNoAccessToIssueString(productDescription, it)
                this.getNoAccessActionButton(productDescription)?.let { button ->
                    buttonModels.add(button)
                }
            }
            if (shouldShowDownload) {
                // Cancel is checked before on-disk, so while an issue that is already on disk
                // downloads, the button cancels rather than reads.
                val buttonTitle = if (this.isDownloading) {
                    this.localeContext.getString(R.string.ui_notif_download_action_cancel)
                } else if (this.issue?.isOnDisk == true) {
                    this.localeContext.getString(R.string.ui_read_issue_button_title)
                } else {
                    this.localeContext.getString(R.string.ui_download_issue_button_title)
                }
                buttonModels.add(LatestIssueButtonViewModel(buttonTitle, View.OnClickListener { _ ->
                    this.interactionListener?.onReadOrDownloadIssue(it)
                }, 0))
            } else {
                // Sign-in needs login enabled, a login view configuration and a signed-out user,
                // all three.
                if (this.userProfile.isUserLoginEnabled && this.userProfile.hasLoginViewConfiguration() && shouldShowSignIn) {
                    buttonModels.add(LatestIssueButtonViewModel(this.localeContext.getString(R.string.ui_library_menu_sign_in), View.OnClickListener { _ ->
                        this.interactionListener?.onSignIn(it)
                    }, 0))
                }

                if (this.userProfile.isIapEnabled) {
                    val numProductsForIssue = this.getNumProducts()
                    val hasProducts = numProductsForIssue > 0

                    // This is true only when hasProducts is also true, so the purchase button
                    // appears exactly when at least one product identifier exists.
                    val unavailable = numProductsForIssue >= 1 &&
                        (it.singleProductIdentifier.isNullOrEmpty() && it.bundleProductIdentifier.isNullOrEmpty())

                    if (hasProducts || unavailable) {
                        // A title from the app config replaces the localized default.
                        val buttonTitle = this.userProfile.appConfig?.purchaseButtonHasOptionsTitle
                            ?: this.localeContext.getString(R.string.ui_purchase_option_button_title)
                        buttonModels.add(LatestIssueButtonViewModel(buttonTitle, View.OnClickListener { _ ->
                            this.interactionListener?.onShowDetail(it)
                        }, 1))
                    }
                }
            }
        }

        return LatestIssueButtonsViewModel(description, buttonModels)
    }

    /**
     * Each non-empty single or bundle identifier counts once, and every subscription identifier
     * counts once; for example, single "a", empty bundle and two subscriptions give 3, and no
     * issue gives 0.
     */
    private fun getNumProducts(): Int {
        val issue = this.issue ?: return 0

        var numProducts = 0

        if (!TextUtils.isEmpty(issue.singleProductIdentifier)) {
            numProducts++
        }

        if (!TextUtils.isEmpty(issue.bundleProductIdentifier)) {
            numProducts++
        }

        issue.subscriptionProductIdentifiers?.let {
            numProducts += it.size
        }

        return numProducts
    }

    /**
     * Returns null while the provider holds no access information; otherwise it looks the
     * description up by product tag, which may itself be null.
     */
    private fun getProductAccessDescription(productTag: String?): ProductAccessInformation.Description? {
        val accessInformation = this.productAccessInformationProvider.productAccessInformation
            ?: return null
        return accessInformation.getDescription(productTag)
    }

    /**
     * A message from the product access description wins; the template string is used only when
     * there is none.
     */
    private fun getNoAccessToIssueString(productAccessDescription: ProductAccessInformation.Description?, issue: CatalogEntry): String {
        return productAccessDescription?.message ?:
            LatestIssueViewInteractor.getNoAccessToIssueString(
                this.userProfile.userName,
                issue.productName,
                this.userProfile.appConfig,
                this.localeContext
            )
    }

    private fun getNoAccessActionButton(productAccessDescription: ProductAccessInformation.Description?): LatestIssueButtonViewModel? {
        // The button is built only when the description, its title and its URL are all non-null;
        // tapping it passes the URL to onOpenUrl.
        if (productAccessDescription != null && productAccessDescription.actionTitle != null && productAccessDescription.actionUrl != null) {
            return LatestIssueButtonViewModel(productAccessDescription.actionTitle, View.OnClickListener {
                this.interactionListener?.onOpenUrl(productAccessDescription.actionUrl)
            }, 0)
        }

        return null
    }

    /** Stops the access updates that init asked for, when the screen showing the issue goes. */
    public fun onDestroy() {
        this.entitlementsProvider.removeAccessInformationUpdatesListener(this)
    }

     public fun defaultActionClick() {
         // The current issue is passed even when it is null, which is why onCoverClick accepts a
         // nullable entry.
         this.interactionListener?.onCoverClick(issue)
    }

    public override fun onAppConfigUpdated() {
        this.viewModelListener?.onViewModelUpdate(this.viewModel())
    }

    public override fun onProductAccessUpdated() {
       // Product access changes rebuild the model the same way config changes do.
       this.onAppConfigUpdated()
    }

    public override fun onDownloadStart(issueId: UUID) {
        if (issueId == this.issue?.uuid) {
            this.isDownloading = true
            this.viewModelListener?.onViewModelUpdate(this.viewModel())
        }
    }

    public override fun onDownloadProgress(issueId: UUID) {
        // Only the first progress event after the flag was false triggers a rebuild, so repeated
        // progress events don't rebuild each time, and a missed start event is still caught.
        if (issueId == this.issue?.uuid && !this.isDownloading) {
            this.isDownloading = true
            this.viewModelListener?.onViewModelUpdate(this.viewModel())
        }
    }

    public override fun onDownloadDone(issueId: UUID) {
        if (issueId == this.issue?.uuid) {
            this.isDownloading = false
            this.viewModelListener?.onViewModelUpdate(this.viewModel())
        }
    }

    public override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        this.onAppConfigUpdated()
    }

    /**
     * Failures are ignored, and the last published model stays on screen.
     */
    public override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {
    }

    public interface LatestIssueViewInteractorViewModelListener {
        public fun onViewModelUpdate(viewModel: LatestIssueButtonsViewModel)
    }

    public interface LatestIssueViewInteractionListener {
        public fun onReadOrDownloadIssue(entry: CatalogEntry)
        public fun onShowDetail(entry: CatalogEntry)
        public fun onOpenUrl(url: String)
        public fun onSignIn(entry: CatalogEntry)
        public fun onCoverClick(entry: CatalogEntry?)
    }

    public companion object {
        @JvmStatic
        public fun getNoAccessToIssueString(accountName: String?, productName: String?, appConfig: AppConfig?, localeContext: LocaleContext): String {
            val accountStr = if (TextUtils.isEmpty(accountName)) "" else accountName
            val productStr = if (TextUtils.isEmpty(productName)) "" else productName
            val template: String
            val account: String

            if (appConfig != null && !TextUtils.isEmpty(appConfig.userIsSignedInNoAccessTemplate)) {
                template = appConfig.userIsSignedInNoAccessTemplate!!
                account = accountStr!!
            } else {
                template = localeContext.getString(R.string.ui_no_access_to_issue)
                account = if (accountStr!!.isNotEmpty()) "$accountStr " else ""
            }

            return template
                .replace("{{account}}", account, true)
                .replace("{{productname}}", productStr!!, true)
        }
    }

}
