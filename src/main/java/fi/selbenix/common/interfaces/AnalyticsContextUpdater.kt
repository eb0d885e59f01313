package fi.selbenix.common.interfaces

/**
 * Sets values of the analytics context that an [AnalyticsContextProvider] gives, e.g. an
 * identifier an analytics logger learns after it has started.
 */
interface AnalyticsContextUpdater {
    /** Sets [key] to [value]; a null value removes the key. */
    fun updateAnalyticsContext(key: String, value: String?)
}
