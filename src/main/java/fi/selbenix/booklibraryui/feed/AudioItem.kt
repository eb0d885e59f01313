/*
 * Describes one audio track, read by Gson and by kotlinx serialization under the same snake_case
 * keys. Every constructor field may be null. artist and audioAsset are shorter paths to the author
 * and to the full-audio asset in the track's packages, and both pass a null on.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import java.io.Serializable
import kotlinx.serialization.SerialName

/** One track of a book's, album's or episode's audio. */
@kotlinx.serialization.Serializable
data class AudioItem(
    @SerializedName("title")
    @SerialName("title")
    val title: String?,
    @SerializedName("author")
    @SerialName("author")
    val author: String?,
    @SerializedName("track")
    @SerialName("track")
    val track: Int?,
    @SerializedName("duration")
    @SerialName("duration")
    val duration: Int?,
    @SerializedName("guid")
    @SerialName("guid")
    @kotlinx.serialization.Serializable(with = GuidSerializer::class)
    val guid: Guid?,
    @SerializedName("uri")
    @SerialName("uri")
    val uri: String?,
    @SerializedName("audiobook_position")
    @SerialName("audiobook_position")
    val audioBookPosition: Int?,
    @SerializedName("left_padding")
    @SerialName("left_padding")
    val leftPadding: Int?,
    @SerializedName("packages")
    @SerialName("packages")
    val audioPackages: Packages?
) : Serializable {
    /**
     * Gives the same value as author, because a track has no separate artist field.
     */
    val artist: String?
        get() = author

    /**
     * Gives the full audio, not the preview. Since Packages.audio is non-null, this is null only
     * when the track has no packages.
     */
    val audioAsset: AudioAsset?
        get() = audioPackages?.audio
}
