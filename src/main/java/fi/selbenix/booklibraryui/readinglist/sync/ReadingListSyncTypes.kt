package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Optional
import fi.selbenix.rxjava.Single
import java.io.File
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executor

/** One change to a list: [contentGuid] added ([NewState.ACTIVE]) or removed, at [changedAt]. */
data class ReadingListEdit(
    @SerializedName("contentGuid") val contentGuid: Guid,
    @SerializedName("newState") val newState: NewState,
    @SerializedName("changedAt") val changedAt: Date = Date(),
) {
    enum class NewState {
        ACTIVE,
        REMOVED,
    }
}

/** An edit with an id of its own, so equal edits queued twice stay apart. */
data class IdentifiedReadingListEdit(
    val edit: ReadingListEdit,
    val id: String = UUID.randomUUID().toString(),
)

/** One book on a list, and when it was put there. */
data class ReadingListItem(
    @SerializedName("guid") val guid: Guid,
    @SerializedName("date") val date: Date,
)

/** The body of a sync POST: the edits not yet sent, and when they were sent. */
data class ReadingListEdits(
    @SerializedName("edits") val edits: List<ReadingListEdit>,
    @SerializedName("synced") val synced: Date,
)

private fun syncDateFormat(pattern: String) =
    SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/** Writes dates as ISO 8601 UTC with milliseconds, e.g. 2026-12-17T12:00:00.000Z. */
class ReadingListSyncDateSerializer : JsonSerializer<Date> {
    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(syncDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(src))
}

/** Reads the dates of the sync service: ISO 8601 with or without milliseconds or zone. */
object ReadingListSyncDateDeserializerFactory {
    private val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
    )

    fun create(): JsonDeserializer<Date> = JsonDeserializer { json, _, _ ->
        val text = json.asString
        patterns.firstNotNullOfOrNull { pattern ->
            runCatching { syncDateFormat(pattern).parse(text) }.getOrNull()
        } ?: throw JsonParseException("Unparseable date: $text")
    }
}

/** Keeps the server's last list on disk, so it is there before the first sync of a run. */
class ReadingListSyncServerDiskStore(
    private val file: File,
    gson: Gson,
    private val subscribeExecutor: Executor,
    private val notifyExecutor: Executor,
) {
    private val gson: Gson = gson.newBuilder()
        .registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
        .registerTypeAdapter(Date::class.java, ReadingListSyncDateDeserializerFactory.create())
        .create()

    /** The stored list, empty when there is none or it can't be read. */
    fun read(): Single<Optional<ReadingList>> =
        Single.create { emitter ->
            subscribeExecutor.execute {
                val list = try {
                    Helpers.loadStringFromDisk(file)?.let { gson.fromJson(it, ReadingListResponse::class.java)?.readingList }
                } catch (e: Exception) {
                    null
                }
                notifyExecutor.execute { emitter.onSuccess(Optional(list)) }
            }
        }

    fun save(readingList: ReadingList) {
        val json = gson.toJson(ReadingListResponse(readingList.items))
        subscribeExecutor.execute { Helpers.saveStringToDisk(file, json) }
    }
}
