package fi.selbenix.maggio.library.books

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

/**
 * The book library's access token: the signed-in user's entitlements token (JWT). As the editions' token, when there is
 * none yet (the library may ask before the app's first entitlements have come) or it was refused, the entitlements are
 * refreshed first and the JWT they bring is given; null when there is no entitlements provider or the refresh gives none.
 */
class BooksTokenProvider(private val entitlementsProvider: EntitlementsProvider?) :
    TokenProvider by EditionsTokenProvider(entitlementsProvider) {
    override val hasToken: Boolean
        get() = entitlementsProvider?.jwt != null
}
