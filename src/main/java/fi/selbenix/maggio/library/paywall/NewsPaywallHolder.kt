package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.Provider

object NewsPaywallHolder {
    /**
     * The news paywall of the screens that read it here: the app's (the one StandaloneApp builds
     * from the app config) unless one is set here; null while the app has none.
     */
    var paywall: NewsPaywall? = null
        get() = field ?: Provider.async?.paywall
}
