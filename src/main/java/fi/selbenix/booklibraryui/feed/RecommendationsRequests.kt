package fi.selbenix.booklibraryui.feed

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.io.Serializable
import java.lang.reflect.Type
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The recommendation requests of a composition member, kept as the JSON text of the object
 * ([body]) that is posted to the recommendations server as it is.
 */
data class RecommendationsRequests(val body: String) : Serializable

/** Reads and writes [RecommendationsRequests] as the JSON object it holds (kotlinx). */
object RecommendationsSerializer : KSerializer<RecommendationsRequests> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("RecommendationsRequests", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: RecommendationsRequests) {
        val jsonEncoder = encoder as JsonEncoder
        jsonEncoder.encodeJsonElement(jsonEncoder.json.parseToJsonElement(value.body))
    }

    override fun deserialize(decoder: Decoder): RecommendationsRequests {
        val jsonDecoder = decoder as JsonDecoder
        val element = jsonDecoder.decodeJsonElement()
        val body = if (element is JsonNull) JsonObject(emptyMap()) else element.jsonObject
        return RecommendationsRequests(body.toString())
    }
}

/** Reads [RecommendationsRequests] as the JSON object it holds (Gson). */
class RecommendationsDeserializer : JsonDeserializer<RecommendationsRequests> {
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): RecommendationsRequests =
        RecommendationsRequests(json.toString())
}
