package fi.selbenix.maggio.library.books

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

/**
 * The book library's access token: the signed-in user's entitlements token (JWT), or null when
 * there is none (no entitlements provider, or not signed in).
 */
class BooksTokenProvider(private val entitlementsProvider: EntitlementsProvider?) : TokenProvider {
    override val hasToken: Boolean
        get() = entitlementsProvider?.jwt != null

    override fun token(
        requestReason: TokenProvider.RequestReason,
        tokenRequestTrigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        completion(entitlementsProvider?.jwt)
    }
}
