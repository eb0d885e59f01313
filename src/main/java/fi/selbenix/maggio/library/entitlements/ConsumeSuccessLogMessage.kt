/*
 * Log message that reports whether a purchase consume call succeeded.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log

internal class ConsumeSuccessLogMessage(private val success: Boolean) : Log.LogMessage {
    override fun message(): String {
        return "Consumed successfully: $success"
    }
}
