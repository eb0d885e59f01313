package fi.selbenix.maggio.library.entitlements

/**
 * The outcome of one entitlements refresh.
 */
sealed class EntitlementsUpdate {
    /** The service answered with entitlements; [jwt] is the user's new JWT. */
    data class Success(val jwt: String?, val entitlements: List<String>) : EntitlementsUpdate()

    /** The refresh failed: no answer, a bad answer, or an error status ([httpStatusCode], when one came). */
    data class Failure(val error: Throwable?, val httpStatusCode: Int? = null) : EntitlementsUpdate()
}
