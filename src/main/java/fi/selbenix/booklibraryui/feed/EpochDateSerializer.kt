/*
 * Turns a nullable java.util.Date into a JSON number of epoch milliseconds and back, and writes
 * null for a null date. Podcast episodes use it for their publication date.
 */
package fi.selbenix.booklibraryui.feed

import java.util.Date
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A date written as milliseconds since the epoch. */
@OptIn(ExperimentalSerializationApi::class)
object EpochDateSerializer : KSerializer<Date?> {
    /**
     * Marked nullable so kotlinx accepts a null in place of the number.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("EpochDate", PrimitiveKind.LONG).nullable

    override fun serialize(encoder: Encoder, value: Date?) {
        if (value == null) encoder.encodeNull() else encoder.encodeLong(value.time)
    }

    /**
     * decodeNotNullMark tells a present value from a null. For example, 1700000000000 reads back
     * as Date(1700000000000), the same millisecond the serializer wrote.
     */
    override fun deserialize(decoder: Decoder): Date? =
        if (decoder.decodeNotNullMark()) Date(decoder.decodeLong()) else decoder.decodeNull()
}
