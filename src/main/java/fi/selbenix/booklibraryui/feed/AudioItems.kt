/*
 * Wraps the list of tracks found under the "items" key, which both Gson and kotlinx read.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import kotlinx.serialization.SerialName

/** The audio tracks of an item. */
@kotlinx.serialization.Serializable
data class AudioItems(
    @SerializedName("items")
    @SerialName("items")
    val audios: List<AudioItem>
) : Serializable {
    /**
     * Returns the audios reference itself.
     */
    val items: List<AudioItem>
        get() = audios
}
