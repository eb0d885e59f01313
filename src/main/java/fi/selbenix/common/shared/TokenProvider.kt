package fi.selbenix.common.shared

import java.util.UUID

/**
 * Supplies the access token (JWT) for protected content. The completion gets the token, or null
 * when none can be had (e.g. the user did not log in).
 */
interface TokenProvider {
    /** Whether a token is at hand now (the user is signed in), without asking for one; false when not known. */
    val hasToken: Boolean
        get() = false

    fun token(
        requestReason: RequestReason,
        tokenRequestTrigger: TokenRequestTrigger,
        completion: (String?) -> Unit
    )

    /** Why a token is asked for. */
    sealed class RequestReason {
        /** There is no token yet; [uuid] is the content it is wanted for, when known. */
        class NoToken(val uuid: UUID? = null) : RequestReason()

        /** The current token was refused (expired or invalid). */
        object NoAccess : RequestReason()

        /** The current token does not entitle to the content [uuid]. */
        class NoEntitlements(val uuid: UUID) : RequestReason()
    }

    /** The operation that needs the token. */
    enum class TokenRequestTrigger {
        EDITION_DOWNLOAD,
        BOOK_DOWNLOAD,
        PROTECTED_AUDIO,
        PLAYLISTS,
        READING_POSITION_OPERATION,
        USER_RATINGS_GET,
        READ_BOOKS_LIST_SYNC,
        READING_LIST_SYNC,
    }
}
