package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.UrlSerializer
import java.io.Serializable
import java.net.URL
import kotlinx.serialization.SerialName

/**
 * One playable audio file or stream. Read by Gson (inside download info) and by kotlinx (stored
 * tracks), under the same keys. [format] is the position in [AudioFormat.entries].
 */
@kotlinx.serialization.Serializable
data class AudioAsset(
    @SerializedName("key_ids")
    @SerialName("key_ids")
    val keyIdentifiers: KeyIdentifiers?,
    @SerializedName("asset_id")
    @SerialName("asset_id")
    private val _assetId: String?,
    @SerializedName("url")
    @SerialName("url")
    @kotlinx.serialization.Serializable(with = UrlSerializer::class)
    val url: URL,
    @SerializedName("duration")
    @SerialName("duration")
    val duration: Double,
    @SerializedName("byte_length")
    @SerialName("byte_length")
    val byteLength: Long,
    @SerializedName("format")
    @SerialName("format")
    val format: Int
) : Serializable {
    val assetId: String?
        get() = _assetId

    val audioKeyId: String?
        get() = keyIdentifiers?.audio

    /** An unknown format number reads as MP3. */
    val audioFormat: AudioFormat
        get() = AudioFormat.entries.getOrNull(format) ?: AudioFormat.MP3

    /** Only DASH streams carry DRM, and only when they name a key. */
    val hasDrm: Boolean
        get() = audioFormat == AudioFormat.DASH && audioKeyId != null
}
