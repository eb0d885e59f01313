package fi.selbenix.maggio.library.paywall

/**
 * Work scheduled to run once later; [cancel] drops it if it has not run.
 */
interface ScheduledRunner {
    fun schedule(delayMs: Long, action: () -> Unit)
    fun cancel()
}
