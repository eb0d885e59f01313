package fi.selbenix.common.interfaces

/**
 * Gives the analytics context: the values (identifiers, session, attributes set by the analytics
 * loggers) that other parts hand on with what they send, e.g. into links or feed scripts.
 */
interface AnalyticsContextProvider {
    /** The current values by key; a copy, not changed by later updates. */
    val analyticsContext: Map<String, String>
}
