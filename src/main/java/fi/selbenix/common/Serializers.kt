/*
 * Adapts URL, nullable URL, nullable Int and Date values to kotlinx.serialization as primitives.
 * Writing emits the plain value, but reading differs in strictness. UrlSerializer and
 * DateSerializer throw SerializationException on bad input. The two optional serializers read bad
 * input as null, so one odd field does not fail the whole object.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import java.net.MalformedURLException
import java.net.URL
import java.util.Date

/** A URL as its string. */
object UrlSerializer : KSerializer<URL> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("fi.selbenix.common.Url", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URL) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): URL {
        val string = decoder.decodeString()
        return try {
            URL(string)
        } catch (e: MalformedURLException) {
            // Rethrown as SerializationException, so a bad URL fails decoding as any other format
            // error does.
            throw SerializationException("Invalid URL: $string")
        }
    }
}

/** A URL as its string; null, or a string that is not a URL, reads as null. */
object OptionalUrlSerializer : KSerializer<URL?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("fi.selbenix.common.OptionalUrl", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URL?) {
        if (value == null) {
            encoder.encodeNull()
        } else {
            encoder.encodeString(value.toString())
        }
    }

    override fun deserialize(decoder: Decoder): URL? {
        // decodeNotNullMark is false for a null value, and decodeNull then consumes it.
        if (!decoder.decodeNotNullMark()) {
            return decoder.decodeNull()
        }
        return try {
            URL(decoder.decodeString())
        } catch (e: MalformedURLException) {
            // A malformed URL string becomes null rather than failing decoding.
            null
        }
    }
}

/** An Int that may come as a number or a numeric string; anything else reads as null. */
object OptionalLenientIntSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("fi.selbenix.common.OptionalLenientInt", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int?) {
        if (value == null) {
            encoder.encodeNull()
        } else {
            encoder.encodeInt(value)
        }
    }

    override fun deserialize(decoder: Decoder): Int? {
        if (decoder is JsonDecoder) {
            // The whole element is read, so objects and arrays are consumed and give null instead
            // of an error.
            val element = decoder.decodeJsonElement()
            if (element is JsonNull || element !is JsonPrimitive) {
                return null
            }
            // A padded string such as " 42 " reads as 42 through the trimmed fallback, while "abc"
            // gives null.
            return element.intOrNull ?: element.content.trim().toIntOrNull()
        }
        // Formats other than JSON get no leniency: the value must be a plain Int or null.
        if (!decoder.decodeNotNullMark()) {
            return decoder.decodeNull()
        }
        return decoder.decodeInt()
    }
}

/** A Date as an RFC 3339 string (see [DateFormatProvider]). */
class DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("fi.selbenix.common.Date", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Date) {
        // formatRFC3339 returns null only for a null date, and value is never null here.
        encoder.encodeString(DateFormatProvider.formatRFC3339(value)!!)
    }

    override fun deserialize(decoder: Decoder): Date {
        val string = decoder.decodeString()
        // The zone patterns are tried first, so a time ending in Z or in an offset such as +02:00
        // matches there. The zone-less patterns come next and are read as UTC, so a bare day with
        // no time gives midnight UTC.
        return DateFormatProvider.parseWithTimeZone(string)
            ?: DateFormatProvider.parseWithoutTimeZone(string)
            ?: throw SerializationException("Invalid date: $string")
    }
}
