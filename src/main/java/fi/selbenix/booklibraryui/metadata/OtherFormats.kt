/*
 * Holds the nullable audiobook, epaper and epub IDs, each read from its snake_case JSON key
 * through GuidSerializer, and derives presence flags from them.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtherFormats(
    @SerialName("audiobook_id")
    @Serializable(with = GuidSerializer::class)
    val audiobookId: Guid?,

    @SerialName("epaper_id")
    @Serializable(with = GuidSerializer::class)
    val epaperId: Guid?,

    @SerialName("epub_id")
    @Serializable(with = GuidSerializer::class)
    val epubId: Guid?,
) : java.io.Serializable {
    val hasAudiobook: Boolean get() = audiobookId != null
    val hasEpaper: Boolean get() = epaperId != null
    val hasEpub: Boolean get() = epubId != null
    /**
     * True when any one ID is set: only epubId present gives true, all three null gives false.
     */
    val hasOtherFormats: Boolean get() = hasAudiobook || hasEpaper || hasEpub
}
