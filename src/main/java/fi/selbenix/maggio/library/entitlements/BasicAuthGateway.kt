package fi.selbenix.maggio.library.entitlements

/**
 * Holds the user's Basic authorization ("Basic ..."), null when there is none.
 */
interface BasicAuthGateway {
    fun getBasicAuth(): String?
}
