package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.UrlSerializer
import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The app config's "analytics_configuration": where the HTTP event logger posts its events, and
 * the settings of external analytics services by name (e.g. "parsely"). Read both by Gson (the app
 * config) and by kotlinx.serialization (the books config).
 *
 * @property url The endpoint each event is posted to.
 * @property headers Extra request headers.
 * @property bodyTemplate A mustache template of the request body (see HttpEventMustacheBodyRenderer);
 * without one the event is posted as JSON.
 */
@Serializable
data class HttpAnalyticsConfiguration(
    @SerializedName("url")
    @SerialName("url")
    @Serializable(UrlSerializer::class)
    val url: URL,

    @SerializedName("headers")
    @SerialName("headers")
    val headers: Map<String, String>? = null,

    @SerializedName("body_template")
    @SerialName("body_template")
    val bodyTemplate: String? = null,

    @SerializedName("external")
    @SerialName("external")
    @Serializable(ExternalConfigurationSerializer::class)
    val external: Map<String, Map<String, *>>? = null,
)

/**
 * Reads "external" as plain Kotlin values (String, Boolean, Long, Double, List, Map, null), like
 * Gson does.
 */
internal object ExternalConfigurationSerializer : KSerializer<Map<String, Map<String, *>>?> {
    private val jsonObjectSerializer = MapSerializer(String.serializer(), JsonElement.serializer())

    override val descriptor: SerialDescriptor = jsonObjectSerializer.descriptor

    override fun deserialize(decoder: Decoder): Map<String, Map<String, *>>? {
        val element = (decoder as JsonDecoder).decodeJsonElement()
        if (element !is JsonObject) return null
        return element.mapNotNull { (name, value) ->
            val settings = toPlainValue(value) as? Map<*, *> ?: return@mapNotNull null
            name to settings.entries.associate { it.key.toString() to it.value }
        }.toMap()
    }

    override fun serialize(encoder: Encoder, value: Map<String, Map<String, *>>?) {
        (encoder as JsonEncoder).encodeJsonElement(toJsonElement(value))
    }

    private fun toPlainValue(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> element.mapValues { toPlainValue(it.value) }
        is JsonArray -> element.map { toPlainValue(it) }
        is JsonPrimitive -> when {
            element.isString -> element.content
            element.booleanOrNull != null -> element.booleanOrNull
            element.longOrNull != null -> element.longOrNull
            else -> element.doubleOrNull
        }
    }

    private fun toJsonElement(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJsonElement(it.value) })
        is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
}
