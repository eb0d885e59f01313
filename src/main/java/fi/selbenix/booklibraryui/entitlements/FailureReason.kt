/*
 * Lists the ways a book can fail to open or download. Every fixed case is a singleton, while
 * MissingMetadata carries a message.
 */
package fi.selbenix.booklibraryui.entitlements

import fi.selbenix.common.shared.TokenProvider

sealed class FailureReason {
    object NoAccess : FailureReason()
    object NoEntitlements : FailureReason()
    object Other : FailureReason()
    object Network : FailureReason()
    object NotFound : FailureReason()
    object BookDownloadFailed : FailureReason()
    data class MissingMetadata(val message: String) : FailureReason()

    companion object {
        /**
         * Both a missing token and missing access map to NoAccess. Only NoEntitlements keeps its
         * own case.
         */
        fun fromRequestReason(requestReason: TokenProvider.RequestReason): FailureReason = when (requestReason) {
            is TokenProvider.RequestReason.NoToken -> NoAccess
            is TokenProvider.RequestReason.NoAccess -> NoAccess
            is TokenProvider.RequestReason.NoEntitlements -> NoEntitlements
        }
    }
}
