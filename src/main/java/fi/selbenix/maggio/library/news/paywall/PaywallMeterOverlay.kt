package fi.selbenix.maggio.library.news.paywall

/** The paywall meter's page over an article. */
object PaywallMeterOverlay {
    /** Hears the meter page's buttons. */
    interface Listener {
        /** The user wants to subscribe. */
        fun onPaywallMeterSubscribe()

        /** The user wants to sign in. */
        fun onPaywallMeterSignIn()
    }
}
