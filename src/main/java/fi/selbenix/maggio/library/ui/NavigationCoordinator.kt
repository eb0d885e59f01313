package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.LifecycleCoroutineScope
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import kotlinx.coroutines.launch

/**
 * Opens the library screen's modal pages: privacy policy, welcome screens, sign-in, registration,
 * the purchase paywall and the notification settings. A payload (e.g. from a universal link) is
 * handed to the page's HTML as its context. After [invalidate] every call does nothing.
 */
class NavigationCoordinator(
    privacyPolicyPresenter: PrivacyPolicyPresenterInterface,
    welcomeViewPresenter: WelcomeViewPresenter?,
    signInPresenter: PurchaseFlowViewPresenter?,
    registerUserPresenter: PurchaseFlowViewPresenter?,
    editionPickerPresenter: PurchaseFlowViewPresenter?,
    purchasePresenter: PurchaseFlowViewPresenter?,
    purchaseFlowViewPresenterFactory: PurchaseFlowViewPresenterFactory?,
    fragmentPresenter: FragmentPresenter,
    private val userProfile: UserProfile,
    oauth2LoginManager: OAuth2LoginManager?,
    activity: Activity,
    private val scope: LifecycleCoroutineScope,
) {
    private var privacyPolicyPresenter: PrivacyPolicyPresenterInterface? = privacyPolicyPresenter
    private var welcomeViewPresenter: WelcomeViewPresenter? = welcomeViewPresenter
    private var signInPresenter: PurchaseFlowViewPresenter? = signInPresenter
    private var registerUserPresenter: PurchaseFlowViewPresenter? = registerUserPresenter
    private var editionPickerPresenter: PurchaseFlowViewPresenter? = editionPickerPresenter
    private var purchasePresenter: PurchaseFlowViewPresenter? = purchasePresenter
    private var purchaseFlowViewPresenterFactory: PurchaseFlowViewPresenterFactory? = purchaseFlowViewPresenterFactory
    private var fragmentPresenter: FragmentPresenter? = fragmentPresenter
    private var oauth2LoginManager: OAuth2LoginManager? = oauth2LoginManager
    private var activity: Activity? = activity

    fun showModalSignInView(payload: Map<String, String>) = showModalSignInView(payload, null)

    /**
     * Signs in through OAuth2 when the app uses it, otherwise shows the sign-in page.
     */
    fun showModalSignInView(payload: Map<String, String>, articleContext: ArticleContext?) {
        val activity = activity ?: return
        val oauth2 = oauth2LoginManager
        if (oauth2 != null) {
            scope.launch { oauth2.login(activity) }
            return
        }
        present(signInPresenter, payload, articleContext, "sign-in")
    }

    fun showModalRegisterUserView(payload: Map<String, String>, articleContext: ArticleContext? = null) {
        present(registerUserPresenter, payload, articleContext, "register")
    }

    /**
     * The purchase paywall; the editions' paywall page when the app has no plain one.
     */
    fun showIapPaywallView(payload: Map<String, String>) {
        present(purchasePresenter ?: editionPickerPresenter, payload, null, "paywall")
    }

    /**
     * Shows the privacy policy page when the policy asks for the user's consent, then calls
     * [callback] (at once when there is nothing to show).
     */
    fun showModalPrivacyPolicyFragmentIfNeeded(callback: () -> Unit) {
        val presenter = privacyPolicyPresenter ?: return
        presenter.presentPrivacyPolicyIfNeeded(callback)
    }

    /**
     * Shows the app config's welcome screens that the user has not yet seen, then calls
     * [callback].
     */
    fun showModalWelcomeViewIfNeeded(callback: () -> Unit) {
        if (activity == null) {
            return
        }
        welcomeViewPresenter?.opportuneTimeToDisplayWelcomeView(callback) ?: callback()
    }

    /**
     * Opens the system's notification settings of the app.
     */
    fun showPushNotificationSettingsUI() {
        val activity = activity ?: return
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            )
        }
    }

    fun invalidate() {
        privacyPolicyPresenter = null
        welcomeViewPresenter = null
        signInPresenter = null
        registerUserPresenter = null
        editionPickerPresenter = null
        purchasePresenter = null
        purchaseFlowViewPresenterFactory = null
        fragmentPresenter = null
        oauth2LoginManager = null
        activity = null
    }

    private fun present(
        presenter: PurchaseFlowViewPresenter?,
        payload: Map<String, String>,
        articleContext: ArticleContext?,
        name: String,
    ) {
        if (activity == null) {
            return
        }
        if (presenter == null) {
            Log.warn("No $name page: the app has no paywall or no asset pack")
            return
        }
        presenter.presentView(articleContext, PurchaseFlowViewPresenter.InjectionContextDefault(payload))
    }
}
