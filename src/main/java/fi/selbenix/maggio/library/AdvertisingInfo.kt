/*
 * Immutable result of an advertising ID lookup, where identifier is null without Play services.
 */
package fi.selbenix.maggio.library

public data class AdvertisingInfo(val identifier: String?, val isLimitTrackingEnabled: Boolean)
