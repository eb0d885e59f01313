package fi.selbenix.editions.internal.entitlements

/** Whether the user may read an issue; UNKNOWN until the entitlements are known. */
enum class IssueAccess {
    HAS_ACCESS,
    NO_ACCESS,
    UNKNOWN,
}
