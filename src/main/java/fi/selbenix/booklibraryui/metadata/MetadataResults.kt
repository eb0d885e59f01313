package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import java.io.File
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Metadata found for some guids, and the guids the server said it doesn't have. */
class MultiMetadataResult(
    val items: Map<Guid, Metadata>,
    notFoundGuids: Collection<Guid> = emptyList(),
) {
    val notFound: Collection<Guid> = notFoundGuids
}

/** What one multi-metadata request brought. */
class MultiMetadataDownloadResult(
    val items: Map<Guid, Metadata>,
    val notFound: Collection<Guid>,
) {
    companion object {
        fun empty() = MultiMetadataDownloadResult(emptyMap(), emptyList())
    }
}

sealed class RemoteMetadataResult {
    class Success(val downloadResult: MultiMetadataDownloadResult) : RemoteMetadataResult()
    class Failure(val error: Throwable) : RemoteMetadataResult()
}

enum class ResultSource {
    DISK,
    NETWORK,
}

/** One metadata lookup's value (null when there is none), and where it came from. */
class MetadataResult(val value: Metadata?, val source: ResultSource)

/**
 * Fetches the metadata of several books at once: POST {"book_guids": [...]} to [prefixUrl], which
 * answers {"items": [metadata...], "not_found": [guids]}. Each item is kept in [fileForGuid] as it
 * came, so later runs read it from disk.
 */
class BookMultiMetadataDownload(
    private val urlSingleFactory: UrlSingleFactory,
    private val prefixUrl: URL,
    private val guidsToDownload: Collection<Guid>,
    private val json: Json,
    private val fileForGuid: (Guid) -> File,
) {
    fun download(): Single<MultiMetadataDownloadResult> {
        val body = json.encodeToString(MultiMetadataDownloadRequest.serializer(), MultiMetadataDownloadRequest(guidsToDownload))
        return urlSingleFactory.makeMemorySingle(
            UrlDownloadRequest(
                url = prefixUrl,
                headers = mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
                method = URLDownload.RequestMethod.POST,
                body = body.toByteArray(),
            ),
        ).map { memory ->
            if (memory.statusCode !in 200..299) throw Exception("Metadata request failed with HTTP ${memory.statusCode}")
            parse(String(memory.bytes))
        }
    }

    private fun parse(text: String): MultiMetadataDownloadResult {
        val root = json.parseToJsonElement(text) as JsonObject
        val items = mutableMapOf<Guid, Metadata>()
        (root["items"] as? JsonArray).orEmpty().forEach { element: JsonElement ->
            try {
                val metadata = json.decodeFromJsonElement(MetadataSerializer, element)
                items[metadata.guid] = metadata
                Helpers.saveStringToDisk(fileForGuid(metadata.guid), element.toString())
            } catch (e: Exception) {
                Log.warn(e)
            }
        }
        val notFound = (root["not_found"] as? JsonArray).orEmpty().mapNotNull { Guid.newGuid(it.jsonPrimitive.content) }
        return MultiMetadataDownloadResult(items, notFound)
    }
}
