/*
 * Wraps a deserialized podcast found under the response's "data" key.
 */
package fi.selbenix.booklibraryui.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class PodcastResponse(
    @SerialName("data")
    public val podcast: Podcast,
)
