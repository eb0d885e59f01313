package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.io.model.AppConfig

/**
 * Makes the library activity's privacy policy presenter.
 */
object PrivacyPolicyPresenterFactory {
    /**
     * The app config's consent UI config (the privacy policy prompt's or the external CMP
     * config's) carries no page of its own: the consent itself is asked by the consent management
     * platform, which presents through CmpPresentationHelperHolder. So this presenter has nothing
     * to show and goes straight on.
     */
    fun privacyPolicyPresenter(
        fragmentPresenter: FragmentPresenter,
        appConfig: AppConfig?,
    ): PrivacyPolicyPresenterInterface = object : PrivacyPolicyPresenterInterface {
        override fun presentPrivacyPolicyIfNeeded(callback: () -> Unit) = callback()
    }
}
