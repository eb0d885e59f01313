package fi.selbenix.maggio.library.editions

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.rxjava.disposables.Disposable

/**
 * The editions' download token when the app signs in without OAuth2: the user's entitlements JWT.
 * When there is no JWT yet, or the editions service refused the one given (no access, or no
 * entitlement to the edition), the entitlements are refreshed first and the JWT they bring is
 * given; null when there is no entitlements provider or the refresh gives none.
 */
class EditionsTokenProvider(private val entitlementsProvider: EntitlementsProvider?) : TokenProvider {

    override fun token(
        requestReason: TokenProvider.RequestReason,
        tokenRequestTrigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        val provider = entitlementsProvider ?: return completion(null)
        val current = provider.jwt
        if (requestReason is TokenProvider.RequestReason.NoToken && current != null) {
            completion(current)
            return
        }
        var subscription: Disposable? = null
        var completed = false
        subscription = provider.entitlementsUpdate.take(1).subscribe { update ->
            completed = true
            subscription?.dispose()
            completion(if (update is EntitlementsUpdate.Success) update.jwt else provider.jwt)
        }
        if (completed) return
        if (!provider.refreshEntitlementsIgnoringExpiry()) {
            // No refresh now (e.g. the app is in the background): the current JWT is all there is.
            subscription.dispose()
            completion(provider.jwt)
        }
    }
}
