/*
 * Has two states, with a reason carried only by denials; ALLOW and DENY are shared instances, and
 * deny() builds a denial with any other reason.
 */
package fi.selbenix.booklibraryui

/**
 * Whether a book may be opened. Every denial equals [DENY], whatever its [denialReason].
 */
class BookOpeningPolicy private constructor(
    val isAllowed: Boolean,
    val denialReason: DenialReason?
) {
    enum class DenialReason {
        NO_TOKEN,
        NO_ACCESS,
        NO_ENTITLEMENTS,
        NETWORK_ERROR,
        OTHER
    }

    /**
     * Equality compares only isAllowed, so deny(NO_TOKEN) == DENY is true; read denialReason
     * directly to tell denials apart.
     */
    override fun equals(other: Any?): Boolean = other is BookOpeningPolicy && other.isAllowed == isAllowed

    override fun hashCode(): Int = isAllowed.hashCode()

    override fun toString(): String = if (isAllowed) "ALLOW" else "DENY($denialReason)"

    companion object {
        val ALLOW = BookOpeningPolicy(true, null)
        val DENY = BookOpeningPolicy(false, DenialReason.OTHER)

        fun deny(reason: DenialReason): BookOpeningPolicy = BookOpeningPolicy(false, reason)
    }
}
