package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import kotlinx.serialization.SerialName

/** The audio packages of a track: its preview (if any) and the full audio. */
@kotlinx.serialization.Serializable
data class Packages(
    @SerializedName("preview")
    @SerialName("preview")
    val preview: AudioAsset?,
    @SerializedName("audio")
    @SerialName("audio")
    val audio: AudioAsset
) : Serializable
