/*
 * Decodes a metadata item from JSON by reading it as a tree, checking its "kind" field, and
 * decoding that same tree as a podcast episode or, in every other case, as book metadata.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.common.Log
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject

/**
 * Deserializes a Metadata item to either [BookMetadata] or to [PodcastEpisode]
 */
object MetadataSerializer : KSerializer<Metadata> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Metadata") {
        element("kind", String.serializer().descriptor)
    }

    override fun serialize(encoder: Encoder, value: Metadata) {
        TODO()
    }

    /**
     * Provide either [BookMetadata] or [PodcastEpisode] depending on the "kind" field of the item
     */
    override fun deserialize(decoder: Decoder): Metadata {
        require(decoder is JsonDecoder)

        val jsonDecoder = decoder as JsonDecoder
        // The item is read once as a tree so its kind can be checked before the matching
        // serializer decodes it.
        val element = jsonDecoder.decodeJsonElement()

        val kind =
            try {
                // The raw JSON text keeps string quotes, so they are stripped; "Podcast_Episode"
                // becomes podcast_episode. An item that is not an object throws here and falls
                // back to book metadata.
                element.jsonObject["kind"]?.toString()?.lowercase()?.replace("\"", "")
            } catch (error: Throwable) {
                Log.warn(error)
                null
            }

        return when (kind) {
            "podcast_episode" -> {
                jsonDecoder.json.decodeFromJsonElement(PodcastEpisode.serializer(), element)
            }
            else -> jsonDecoder.json.decodeFromJsonElement(BookMetadata.serializer(), element)
        }
    }
}
