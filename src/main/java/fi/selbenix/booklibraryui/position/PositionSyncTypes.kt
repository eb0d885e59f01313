package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Single
import java.util.Date
import java.util.UUID
import fi.selbenix.booklibraryui.audiobooks.Position as AudioPlayerPosition

/** A listening position as the sync server keeps it. */
data class AudioPosition(
    @SerializedName("file_index") val fileIndex: Int,
    @SerializedName("position_in_file") val positionInFile: Long,
    @SerializedName("progress") val progress: Double,
    @SerializedName("date") val date: Date,
) {
    fun toPosition(): AudioPlayerPosition = AudioPlayerPosition(fileIndex, positionInFile, progress)

    companion object {
        fun fromPosition(position: AudioPlayerPosition, date: Date = Date()): AudioPosition =
            AudioPosition(position.fileIndex, position.positionInFile, position.progress, date)
    }
}

/** A reading position as the sync server keeps it. */
data class EpubPosition(
    @SerializedName("page_index") val pageIndex: Int,
    @SerializedName("page_count") val pageCount: Int,
    @SerializedName("date") val date: Date,
) {
    fun toPositionMarker(): PositionMarker = PositionMarker(pageIndex, pageCount, date)

    companion object {
        fun fromPositionMarker(marker: PositionMarker): EpubPosition = EpubPosition(marker.pageIndex, marker.pageCount, marker.date)
    }
}

/** The listening position of a book, as the player reported it. */
data class BookAudioPosition(val guid: Guid, val position: AudioPlayerPosition)

/** The reading position of a book, as the reader reported it. */
data class BookEpubPosition(val guid: Guid, val position: PositionMarker)

/** One position of one book on one device, as uploaded and as the server lists them. */
data class UploadablePosition(
    @SerializedName("user_key") val userKey: String,
    @SerializedName("device_key") val deviceKey: String,
    @SerializedName("content_id") val contentId: UUID,
    @SerializedName("media_type") val mediaType: MediaType,
    @SerializedName("audio") val audio: AudioPosition? = null,
    @SerializedName("epub") val epub: EpubPosition? = null,
) {
    val date: Date?
        get() = audio?.date ?: epub?.date
}

/** Every position the server has for the user. */
data class ContentPositions(
    @SerializedName("positions") val positions: List<UploadablePosition>?,
)

/** What was last read from the server, and its ETag. */
data class ServerState(val contentPositions: ContentPositions?, val etag: String?)

data class ContentPositionsResponse(val contentPositions: ContentPositions, val response: String, val etag: String?)

data class UserRegistrationResponse(@SerializedName("user_key") val userKey: String)

data class DeviceRegistrationRequest(@SerializedName("user_key") val userKey: String)

data class DeviceRegistrationResponse(@SerializedName("device_key") val deviceKey: String)

/** The device keys stored on this device, by user key. */
data class StoredData(@SerializedName("device_keys") val deviceKeys: Map<String, String>)

sealed class LoadState
object Initial : LoadState()
data class LoadStarted(val future: Single<StoredData>) : LoadState()
data class Updated(val storedData: StoredData) : LoadState()

sealed class PositionSyncCommand
object LoadLocalStateAndRegisterUser : PositionSyncCommand()
object ReadFromServer : PositionSyncCommand()
object UploadPositions : PositionSyncCommand()
object ClearUploadList : PositionSyncCommand()
object ClearUserState : PositionSyncCommand()
data class UpdateUser(val userKey: String) : PositionSyncCommand()
data class UpdateWithStoredKeys(val deviceKeys: Map<String, String>) : PositionSyncCommand()
data class UpdateDevice(val deviceKey: String) : PositionSyncCommand()
data class UpdateWithServerState(val serverState: ServerState, val serverStateJson: String?) : PositionSyncCommand()
data class UpdateWithAudioPosition(val contentId: UUID, val audioPosition: AudioPosition) : PositionSyncCommand()
data class UpdateWithEpubPosition(val contentId: UUID, val epubPosition: EpubPosition) : PositionSyncCommand()
data class ReportError(val error: Throwable) : PositionSyncCommand()

/**
 * The position sync state: the user's and this device's keys, what the server last said, and the
 * positions of this device not yet uploaded (and those being uploaded).
 */
data class PositionSyncState(
    val userKey: String? = null,
    val deviceKeys: Map<String, String> = emptyMap(),
    val serverState: ServerState? = null,
    val localPositions: Map<UUID, Position> = emptyMap(),
    val hasScheduledUpload: Boolean = false,
    val previousUpload: Long? = null,
    val localPositionsWaitingForUpload: List<UploadablePosition> = emptyList(),
) {
    val currentDeviceKey: String?
        get() = userKey?.let { deviceKeys[it] }

    /** This device's local positions, as uploads; empty without user and device keys. */
    val allPositionsForUpload: List<UploadablePosition>
        get() {
            val userKey = userKey ?: return emptyList()
            val deviceKey = currentDeviceKey ?: return emptyList()
            return localPositions.flatMap { (contentId, position) ->
                listOfNotNull(
                    position.audioPosition?.let { UploadablePosition(userKey, deviceKey, contentId, MediaType.AUDIO, audio = it) },
                    position.epubPosition?.let { UploadablePosition(userKey, deviceKey, contentId, MediaType.EPUB, epub = it) },
                )
            }
        }

    /** The local positions without those just uploaded (a position changed meanwhile stays). */
    val localPositionsWithUploadedRemoved: Map<UUID, Position>
        get() = localPositions.mapNotNull { (contentId, position) ->
            val uploaded = localPositionsWaitingForUpload.filter { it.contentId == contentId }
            val audio = position.audioPosition?.takeUnless { a -> uploaded.any { it.audio == a } }
            val epub = position.epubPosition?.takeUnless { e -> uploaded.any { it.epub == e } }
            if (audio == null && epub == null) null else contentId to Position(epubPosition = epub, audioPosition = audio)
        }.toMap()

    private fun serverPositions(contentId: UUID, mediaType: MediaType, thisDevice: Boolean): List<UploadablePosition> {
        val deviceKey = currentDeviceKey
        return serverState?.contentPositions?.positions.orEmpty().filter {
            it.contentId == contentId && it.mediaType == mediaType && ((it.deviceKey == deviceKey) == thisDevice)
        }
    }

    fun latestAudioPositionOnThisDevice(contentId: UUID): AudioPlayerPosition? =
        (localPositions[contentId]?.audioPosition
            ?: serverPositions(contentId, MediaType.AUDIO, true).mapNotNull { it.audio }.maxByOrNull { it.date })
            ?.toPosition()

    fun latestAudioPositionOnOtherDevice(contentId: UUID): AudioPlayerPosition? =
        serverPositions(contentId, MediaType.AUDIO, false).mapNotNull { it.audio }.maxByOrNull { it.date }?.toPosition()

    fun latestReadingPositionOnThisDevice(contentId: UUID): PositionMarker? =
        (localPositions[contentId]?.epubPosition
            ?: serverPositions(contentId, MediaType.EPUB, true).mapNotNull { it.epub }.maxByOrNull { it.date })
            ?.toPositionMarker()

    fun latestReadingPositionOnOtherDevice(contentId: UUID): PositionMarker? =
        serverPositions(contentId, MediaType.EPUB, false).mapNotNull { it.epub }.maxByOrNull { it.date }?.toPositionMarker()
}
