/*
 * Wraps a UUID as the content identifier used across the app and gives it three wire forms: a
 * parcel string, a kotlinx string serializer and a Gson adapter. All three write the UUID string
 * and read it back through newGuid, which trims the input and returns null when it is malformed.
 * On a malformed string the serializer then throws, while the Gson adapter and the parcel creator
 * yield null.
 */
package fi.selbenix.common

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.UUID

/**
 * Identifier of a book, track, playlist or other content item: a UUID, written in its lowercase
 * string form.
 */
@kotlinx.serialization.Serializable(with = GuidSerializer::class)
@JsonAdapter(GuidTypeAdapter::class)
class Guid(val uuid: UUID) : Parcelable, Comparable<Guid> {

    override fun equals(other: Any?): Boolean = other is Guid && other.uuid == uuid

    override fun hashCode(): Int = uuid.hashCode()

    override fun toString(): String = uuid.toString()

    /**
     * Orders by the string form, so a string starting with 0 sorts before one starting with a.
     * Equal UUIDs give equal strings, so this ordering agrees with equals.
     */
    override fun compareTo(other: Guid): Int = toString().compareTo(other.toString())

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uuid.toString())
    }

    companion object {
        /** Null when the string is not a UUID. */
        @JvmStatic
        fun newGuid(string: String?): Guid? {
            if (string == null) {
                return null
            }
            // UUID.fromString throws IllegalArgumentException for text that is not a UUID, and
            // that is turned into null here.
            return try {
                Guid(UUID.fromString(string.trim()))
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Guid> = object : Parcelable.Creator<Guid> {
            // May return null when the parcel holds no string, or one that is not a UUID.
            override fun createFromParcel(source: Parcel): Guid? = newGuid(source.readString())

            override fun newArray(size: Int): Array<Guid?> = arrayOfNulls(size)
        }
    }
}

object GuidSerializer : KSerializer<Guid> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("fi.selbenix.common.Guid", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Guid) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): Guid {
        val string = decoder.decodeString()
        // Unlike the Gson adapter, a malformed string fails decoding here instead of giving null.
        return Guid.newGuid(string) ?: throw SerializationException("Invalid guid: $string")
    }
}

/** Gson form of a Guid: its string, as in the JSON the servers send. */
class GuidTypeAdapter : TypeAdapter<Guid>() {
    override fun write(out: JsonWriter, value: Guid?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value.toString())
        }
    }

    override fun read(reader: JsonReader): Guid? {
        // A JSON null must be consumed with nextNull so that the reader moves past it.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        return Guid.newGuid(reader.nextString())
    }
}
