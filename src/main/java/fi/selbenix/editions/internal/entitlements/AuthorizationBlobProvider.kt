package fi.selbenix.editions.internal.entitlements

/** Hands out the current authorization blob (refreshing it first when missing or expired). */
interface AuthorizationBlobProvider {
    fun authorizationBlob(completion: (String?, Exception?) -> Unit)
}
