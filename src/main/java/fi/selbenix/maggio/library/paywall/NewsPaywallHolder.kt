package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.common.NormalClock
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import java.util.Date

object NewsPaywallHolder {
    var paywall: NewsPaywall? = null

    /**
     * Turns an absolute fire date into a delay from now: a date 5000 ms ahead schedules after 5000
     * ms, and a past date gives a negative delay.
     */
    private fun timerFactory(): (Date, () -> Unit) -> ScheduledRunner = { fireDate, function ->
        val interval = fireDate.time - Date().time
        HandlerRunner().apply {
            schedule(interval, function)
        }
    }

    fun configure(context: Context, newsPaywallMeterConfig: NewsPaywallMeterConfig, accessInformationProvider: IssueAccessInformationProvider) {
        val store = SharedPreferencesMeterDataStore(context)
        val meter = NewsPaywallMeter(newsPaywallMeterConfig, store, NormalClock(), timerFactory())

        // Replaces any earlier paywall; until configure runs, paywall stays null.
        paywall = NewsPaywall(meter, accessInformationProvider)
    }
}
