package fi.selbenix.common.analytics

import fi.selbenix.common.interfaces.AnalyticsContextProvider

/**
 * The analytics context that the app's links are decorated with (set when the app's analytics
 * are configured).
 */
object UrlAnalyticsDecoratorHolder {
    @Volatile
    var analyticsContextProvider: AnalyticsContextProvider? = null
        private set

    fun configureUrlAnalyticsDecorator(analyticsContextProvider: AnalyticsContextProvider?) {
        this.analyticsContextProvider = analyticsContextProvider
    }
}
