package fi.selbenix.booklibraryui.feed

import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A date written as milliseconds since the epoch. */
object EpochDateSerializer : KSerializer<Date?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("EpochDate", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: Date?) {
        encoder.encodeLong(value?.time ?: 0L)
    }

    override fun deserialize(decoder: Decoder): Date? = Date(decoder.decodeLong())
}
