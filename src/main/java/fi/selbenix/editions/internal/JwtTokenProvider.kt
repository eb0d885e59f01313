/*
 * Adapts the shared token provider to the editions JWT interface. Each method asks the token
 * provider for a token, giving a reason and the edition-download trigger, and the callback stores
 * the returned token in jwt.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.shared.TokenProvider.RequestReason
import fi.selbenix.common.shared.TokenProvider.TokenRequestTrigger
import fi.selbenix.editions.internal.entitlements.JwtProvider
import java.util.UUID

internal class JwtTokenProvider(val tokenProvider: TokenProvider) : JwtProvider {
    override var jwt: String? = null

    override fun jwtDoesNotProvideEntitlements(editionId: UUID?) {
        // With an edition id, the reason names that edition as lacking entitlements; without one,
        // it falls back to no access.
        tokenProvider.token(
            editionId?.let { RequestReason.NoEntitlements(it) } ?: RequestReason.NoAccess,
            TokenRequestTrigger.EDITION_DOWNLOAD) { jwt = it }
    }

    override fun jwtHasExpiredOrIsInvalid() {
        tokenProvider.token(RequestReason.NoAccess, TokenRequestTrigger.EDITION_DOWNLOAD) { jwt = it }
    }

    override fun provideValidJwt(completion: (String?, JwtProvider.Exception?) -> Unit) {
        tokenProvider.token(
            RequestReason.NoToken(),
            TokenRequestTrigger.EDITION_DOWNLOAD) {
            jwt = it
            // The completion receives whatever token came back, which may be null, and is never
            // given an exception on this path.
            completion.invoke(it, null)
        }
    }
}
