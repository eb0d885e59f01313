/*
 * Supplies a log message by calling AudiobookPlayerService.logMessage on each request.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

class AudiobookPlayerServiceLambda27 : Log.LogMessage {
    override fun message(): String? {
        return AudiobookPlayerService.logMessage()
    }
}
