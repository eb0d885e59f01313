package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.interfaces.Clock
import java.util.Calendar
import java.util.Date

/**
 * Counts the metered articles the user has read in the current period. Each article counts once;
 * when [freeArticlesPerPeriod] are used, no other metered article can be read until the next
 * period starts. At a period change the count starts over and [periodChangeListener] is called.
 */
class NewsPaywallMeter(
    val meterConfig: NewsPaywallMeterConfig,
    private val store: MeterDataStore,
    private val clock: Clock,
    private val scheduleTimer: (Date, () -> Unit) -> ScheduledRunner,
) {
    var periodChangeListener: (() -> Unit)? = null

    private var periodTimer: ScheduledRunner? = null

    init {
        updatePeriod(notify = false)
    }

    val freeArticlesPerPeriod: Long
        get() = meterConfig.freeArticlesPerPeriod

    val areAllFreeArticlesUsed: Boolean
        get() = numberOfUsedFreeArticles() >= freeArticlesPerPeriod

    fun numberOfUsedFreeArticles(): Int {
        updatePeriod(notify = true)
        return store.usedArticleIds.size
    }

    fun numberOfRemainingFreeArticles(): Int =
        (freeArticlesPerPeriod - numberOfUsedFreeArticles()).coerceAtLeast(0).toInt()

    /** Whether this article has been counted in the current period (and so stays open). */
    fun hasAccessTo(articleId: String): Boolean {
        updatePeriod(notify = true)
        return articleId in store.usedArticleIds
    }

    /** Counts the article, unless it is counted already or no free article is left. */
    fun useFreeArticle(articleId: String) {
        if (hasAccessTo(articleId) || areAllFreeArticlesUsed) {
            return
        }
        store.usedArticleIds = store.usedArticleIds + articleId
    }

    val remainingFreeArticlesStateText: String
        get() = (meterConfig.remainingFreeArticlesText ?: DEFAULT_REMAINING_TEXT)
            .replace("{remaining}", numberOfRemainingFreeArticles().toString())
            .replace("{total}", freeArticlesPerPeriod.toString())

    val getAccessText: String
        get() = meterConfig.getAccessText.orEmpty()

    fun debug_resetMeter() {
        store.usedArticleIds = emptySet()
    }

    /**
     * Starts a new count when the stored period is not the current one, and keeps a timer for
     * the next period's start.
     */
    private fun updatePeriod(notify: Boolean) {
        val now = clock.currentDate
        val currentStart = periodStart(now)
        if (store.periodStart != currentStart) {
            val hadPeriod = store.periodStart != null
            store.periodStart = currentStart
            store.usedArticleIds = emptySet()
            if (notify && hadPeriod) {
                periodChangeListener?.invoke()
            }
        }
        if (periodTimer == null) {
            periodTimer = scheduleTimer(nextPeriodStart(currentStart)) {
                periodTimer = null
                updatePeriod(notify = true)
            }
        }
    }

    private fun periodStart(date: Date): Date {
        val calendar = Calendar.getInstance().apply {
            time = date
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        when (meterConfig.period) {
            "day" -> Unit
            "week" -> calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek).also {
                if (calendar.time.after(date)) calendar.add(Calendar.WEEK_OF_YEAR, -1)
            }
            else -> calendar.set(Calendar.DAY_OF_MONTH, 1)
        }
        return calendar.time
    }

    private fun nextPeriodStart(start: Date): Date {
        val calendar = Calendar.getInstance().apply { time = start }
        when (meterConfig.period) {
            "day" -> calendar.add(Calendar.DAY_OF_MONTH, 1)
            "week" -> calendar.add(Calendar.WEEK_OF_YEAR, 1)
            else -> calendar.add(Calendar.MONTH, 1)
        }
        return calendar.time
    }

    private companion object {
        const val DEFAULT_REMAINING_TEXT = "{remaining}/{total} free articles left"
    }
}
