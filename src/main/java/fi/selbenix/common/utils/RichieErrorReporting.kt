package fi.selbenix.common.utils

import fi.selbenix.common.Log
import java.util.ArrayDeque

/**
 * Error reports for conditions that are not crashes. Breadcrumbs (the latest
 * [MAX_BREADCRUMBS]) are kept in memory and sent with the next report.
 */
object RichieErrorReporting {
    private const val MAX_BREADCRUMBS = 50

    private val breadcrumbs = ArrayDeque<String>()

    @JvmStatic
    fun addBreadcrumb(message: String) {
        synchronized(breadcrumbs) {
            if (breadcrumbs.size >= MAX_BREADCRUMBS) {
                breadcrumbs.removeFirst()
            }
            breadcrumbs.addLast(message)
        }
        Log.debug("Breadcrumb: $message")
    }

    @JvmStatic
    fun sendErrorReport(message: String, sectionName: String, info: Map<String, Any?>) {
        Log.error { "Error report: $message\n$sectionName: $info${breadcrumbText()}" }
    }

    @JvmStatic
    fun sendErrorReport(throwable: Throwable) {
        Log.error("Error report${breadcrumbText()}", throwable)
    }

    private fun breadcrumbText(): String {
        val list = synchronized(breadcrumbs) { breadcrumbs.toList() }
        return if (list.isEmpty()) "" else "\nBreadcrumbs:\n" + list.joinToString("\n")
    }
}
