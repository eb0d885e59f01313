/*
 * Holds search endpoint settings that Gson reads under the serialized names. The podcast-audiobook
 * flag may be missing, so it is stored as nullable and exposed as false when absent.
 */
package fi.selbenix.booklibraryui

import com.google.gson.annotations.SerializedName

import java.net.URL

data class SearchConfig(
    @SerializedName("url") val url: URL,
    @SerializedName("search_term_parameter") val searchTermParameter: String,
    @SerializedName("filter_parameter") val filterParameter: String,
    @SerializedName("minimum_query_length") val minimumQueryLength: Int,
    @SerializedName("default_parameters") val defaultParameters: Map<String, String>,
    @SerializedName("filter_podcast_audiobooks") private val _filterPodcastAudiobooks: Boolean?,
) {
    val filterPodcastAudiobooks: Boolean
        get() = _filterPodcastAudiobooks ?: false
}
