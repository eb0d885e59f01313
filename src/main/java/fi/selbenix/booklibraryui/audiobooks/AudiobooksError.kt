package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid

import java.net.URL

/**
 * Sealed, so a `when` over these errors must cover every case. PlayerNotUsable is one shared
 * instance with no details; the others compare by their fields.
 */
sealed class AudiobooksError : Exception() {
    /**
     * Server responded with an unexpected HTTP status.
     *
     * - parameters:
     *   - url: URL that was requested
     *   - statusCode: Status code returned by server
     */
    data class BadHttpStatus(val url: URL, val statusCode: Int) : AudiobooksError()

    /**
     * We didn't receive an expected response.
     *
     * - parameters:
     *   - url: URL that was requested
     *   - response: Response body that was received
     *   - statusCode: Status code returned by server
     *   - exception: Cause of the failure, if any
     */
    data class BadResponse(
        val url: URL,
        val response: String,
        val statusCode: Int,
        val exception: Exception? = null,
    ) : AudiobooksError()

    /**
     * Track was not found.
     */
    data class TrackNotFound(val trackGuid: Guid) : AudiobooksError()

    /**
     * Player is not usable.
     */
    object PlayerNotUsable : AudiobooksError()
}
