/*
 * Receives the news paywall after its overall state has changed.
 */
package fi.selbenix.maggio.library.paywall

interface NewsPaywallStateListener {
    fun newsPaywallDidChangeState(newsPaywall: NewsPaywall)
}
