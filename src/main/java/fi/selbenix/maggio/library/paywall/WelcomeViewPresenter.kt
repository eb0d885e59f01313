/*
 * Shows the app config's launch screens one after another, each in a PurchaseFlowViewPresenter
 * driven by a PurchaseFlowInteractor. opportuneTimeToDisplayWelcomeView drops screens already
 * marked shown, keeps the callback and starts presentNextViewIfAvailable. That method walks the
 * list recursively, skipping screens whose trigger script says no or whose asset is missing. A
 * completed purchase marks the screen shown and moves on. When the list runs out, currentScreen is
 * cleared and the callback fires once. One JavaScript engine is created on first use and reused
 * until invalidate closes it.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.ShowOnLaunchConfiguration

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

class WelcomeViewPresenter(
    private val httpServerPort: Int,
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val preferences: SharedPreferences,
    private val legacyPreferences: SharedPreferences,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val paywall: NewsPaywall?,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope,
) {
    /**
     * Pairs a config with its live presenter so a purchase restore can reach the visible page and
     * mark that config as shown.
     */
    class Screen(
        val screen: ShowOnLaunchConfiguration,
        val presenter: PurchaseFlowViewPresenter,
    )

    /**
     * Non-null while a screen is displayed, which makes opportuneTimeToDisplayWelcomeView ignore
     * new requests until the list is finished.
     */
    private var currentScreen: Screen? = null
    private var jsEngine: JavaScriptEngine? = null
    private var closeCallback: (() -> Unit)? = null

    /**
     * The callback is cleared after it runs, so each list of screens fires it at most once.
     */
    private fun close() {
        closeCallback?.invoke()
        closeCallback = null
    }

    private fun prefsKeyForIdentifier(identifier: String): String =
        "view_identifier_$identifier"

    private fun prefsKeyForTriggerState(identifier: String): String =
        "trigger_state_identifier_$identifier"

    /**
     * Each call handles the head of the list and passes on the rest, e.g. [A, B, C] shows A with
     * remainder [B, C]. Skipped screens recurse at once; shown screens recurse only from the
     * purchase callback.
     */
    private fun presentNextViewIfAvailable(remainingScreens: List<ShowOnLaunchConfiguration>) {
        val next = remainingScreens.firstOrNull()

        if (next == null) {
            currentScreen = null
            close()
        } else {
            val remainder = remainingScreens - next

            // A screen without trigger script is always shown; otherwise the script's answer
            // decides.
            val shouldShowScreen = next.triggerJs?.let {
                shouldShowScreen(next)
            } ?: true

            if (!shouldShowScreen) {
                Log.debug {
                    "Trigger JavaScript determined to not show screen: ${next.identifier}"
                }

                presentNextViewIfAvailable(remainder)
                return
            }

            val nextPageFile = AssetPackHtmlFile.File(next.asset)

            val htmlFile = htmlProvider.file(nextPageFile)

            if (htmlFile != null) {
                val nextPagePresenter = PurchaseFlowViewPresenter(
                    httpServerPort = httpServerPort,
                    htmlProvider = htmlProvider,
                    initialHtmlFile = nextPageFile,
                    containerView = containerView,
                    paywall = paywall,
                    iapContext = paywallIapContext,
                    accessInformation = legacyAccessInformation(),
                    scope = scope,
                )

                // A completed purchase persists the shown flag first, so the screen is filtered
                // out on later launches, then presents the remainder.
                nextPagePresenter.listener = (
                    PurchaseFlowInteractor(
                        view = nextPagePresenter,
                        purchaseManager = purchaseManager,
                        paywallIapContext = paywallIapContext,
                        onPurchaseComplete = {
                            saveClosedScreen(next)

                            presentNextViewIfAvailable(remainder)
                        },
                    )
                )

                nextPagePresenter.presentView()

                // Stored after presentView so notifyOnRestoredPurchases targets the page now on
                // screen.
                currentScreen = Screen(next, nextPagePresenter)
            } else {
                Log.warn {
                    "Asset not found for screen: $next"
                }

                presentNextViewIfAvailable(remainder)
            }
        }
    }

    /**
     * The session set lives in the companion object, so every instance in the process shares it.
     * The preference key is written only for screens that persist their flag.
     */
    private fun saveClosedScreen(screen: ShowOnLaunchConfiguration) {
        shownConfigIdentifiersForCurrentSession.add(screen.identifier)

        if (screen.shouldPersistShownFlagInPreferences) {
            preferences.edit().putBoolean(prefsKeyForIdentifier(screen.identifier), true).apply()
        }
    }

    /**
     * The script must define trigger(context, state) returning an object with a boolean shouldShow
     * and a state value. The state is saved per screen and passed back on the next evaluation. Any
     * exception is reported and yields false, so a failing trigger hides its screen.
     */
    private fun shouldShowScreen(screen: ShowOnLaunchConfiguration): Boolean {
        return screen.triggerJs?.let { triggerJs ->
            try {
                val engine = jsEngine ?: JavaScriptEngine().also { jsEngine = it }
                // Without a token, the payload is null, and org.json's put with a null value drops
                // the key, so the context is an empty object.
                val payload = userProfile.distfreeToken?.let(::Jwt)?.payloadJson?.let(::JSONObject)
                // Both JSON texts are escaped for embedding into JavaScript string literals.
                val contextJson = JSONObject()
                    .put("token", payload)
                    .toString()
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                // A screen with no saved state gets an empty object.
                val state = preferences.getString(prefsKeyForTriggerState(screen.identifier), "{}")
                    ?.replace("\\", "\\\\")
                    ?.replace("\"", "\\\"")
                // The engine returns the value of the last expression, the stringified trigger
                // result.
                val result = engine.evaluate("$triggerJs\n" +
                        " JSON.stringify(trigger(JSON.parse(\"$contextJson\"), JSON.parse(\"$state\")))")

                // A non-string result fails this cast and ends in the catch branch.
                val jsonResult = JSONObject(result as String)

                val shouldShow = jsonResult.getBoolean("shouldShow")
                val newState = jsonResult.get("state").toString()
                preferences.editAndApply {
                    putString(prefsKeyForTriggerState(screen.identifier), newState)
                }
                shouldShow
            } catch (e: Exception) {
                Log.error(e)
                RichieErrorReporting.sendErrorReport(
                    "Error processing launch screen trigger",
                    "Context",
                    mapOf(
                        "Exception class" to e.javaClass.name,
                        "Exception message" to e.message,
                    ),
                )
                false
            }
        } ?: false
    }

    /**
     * Closing here makes the next trigger evaluation build a fresh engine.
     */
    fun invalidate() {
        jsEngine?.close()
        jsEngine = null
    }

    /**
     * Marks the visible screen as shown but does not advance to the next one.
     */
    fun notifyOnRestoredPurchases() {
        val currentScreen = currentScreen
        if (currentScreen != null) {
            currentScreen.presenter.onRestorePurchases()

            saveClosedScreen(currentScreen.screen)
        }
    }

    fun opportuneTimeToDisplayWelcomeView(callback: () -> Unit) {
        if (currentScreen != null) {
            Log.debug { "Already showing launch views." }
            return
        }

        // With no app config, the callback is not stored and never invoked.
        val allScreens = userProfile.getAppConfig()?.showOnLaunchConfigurations ?: return
        val alreadyShownOnceListener = legacyPreferences.getBoolean("welcome_view_shown_once_key", false)

        allScreens.forEach { screenConfig ->
            if (screenConfig.acceptLegacyFlag && alreadyShownOnceListener) {
                saveClosedScreen(screenConfig)
            }
        }

        val screensToShow = allScreens
            .filter { screen ->
                if (screen.alwaysDisplay) {
                    true
                } else {
                    if (screen.shouldPersistShownFlagInPreferences) {
                        !preferences.contains(prefsKeyForIdentifier(screen.identifier))
                    } else {
                        // The screen can be considered as shown only for the current session.
                        // Returned value will be true if the screen hasn't been shown in the current session yet.
                        !shownConfigIdentifiersForCurrentSession.contains(screen.identifier)
                    }
                }
            }

        // Returns without ever calling the callback when nothing is left to show.
        if (screensToShow.isEmpty()) {
            return
        }

        // Must be set before presenting, because if every screen is skipped, close runs
        // synchronously inside the call below.
        closeCallback = callback

        presentNextViewIfAvailable(screensToShow)
    }

    companion object {
        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("welcome_view_prefs", Context.MODE_PRIVATE)

        /**
         * Identifiers of the views that have been shown to the user in the current session.
         */
        private val shownConfigIdentifiersForCurrentSession: MutableSet<String> = mutableSetOf()
    }
}
