package fi.selbenix.maggio.library.entitlements

/**
 * Gives the signed token the in-app purchase verification service issued for the user's
 * purchases, null when there is none.
 */
interface IapTokenProvider {
    fun getSignedToken(): String?
}
