package fi.selbenix.editions.internal.entitlements

import java.util.UUID

/** Supplies the JWT used to authorize entitlement requests */
interface JwtProvider {
    val jwt: String?

    /**
     * Passes a valid JWT or an [Exception] to [callback].
     */
    fun provideValidJwt(callback: (String?, Exception?) -> Unit)
    fun jwtDoesNotProvideEntitlements(issueGuid: UUID?)
    fun jwtHasExpiredOrIsInvalid()

    /**
     * Inside this interface, Exception refers to this class, so the callback's Exception? is
     * JwtProvider.Exception.
     */
    class Exception(message: String) : kotlin.Exception(message)
}
