package fi.selbenix.maggio.library.entitlements

/**
 * The "analytics" part of an entitlements answer: the user's product identifiers at the publisher
 * and the publisher's address data of the user.
 */
class AnalyticsEntitlements(
    val publisherExternalUserProductIdentifiers: Array<String>,
    val publisherExternalUserAddress: Map<*, *>?,
)
