package fi.selbenix.maggio.library.entitlements

/**
 * Holds the user's token that entitlement requests are authorized with. Null when signed out.
 */
interface TokenGateway {
    var token: String?
}
