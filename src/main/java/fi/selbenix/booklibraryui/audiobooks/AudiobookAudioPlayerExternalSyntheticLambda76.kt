/*
 * Parses a serialized Tink ChaCha20Poly1305 key into a Key object and also supplies log text from
 * an argument-free player handler. The parseKey method checks the type URL, decodes the protobuf
 * payload, rejects versions other than 0, maps the output prefix type to a parameter variant, and
 * builds the key from the raw key bytes and the id requirement. Protobuf decoding failures are
 * rethrown as GeneralSecurityException, so callers see one checked exception type for malformed
 * payloads.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.crypto.tink.Key
import com.google.crypto.tink.SecretKeyAccess
import com.google.crypto.tink.aead.ChaCha20Poly1305Parameters.Variant
import com.google.crypto.tink.internal.KeyParser.KeyParsingFunction
import com.google.crypto.tink.internal.ProtoKeySerialization
import com.google.crypto.tink.proto.ChaCha20Poly1305Key
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.crypto.tink.util.SecretBytes
import fi.selbenix.common.Log
import java.security.GeneralSecurityException

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda76` : KeyParsingFunction<ProtoKeySerialization>, Log.LogMessage {
    public override fun message(): String {
        return AudiobookAudioPlayer.`$r8$lambda$kvgv2UKXKvJ15VZQHEOXMChq0CI`()
    }

    @Throws(GeneralSecurityException::class)
    public override fun parseKey(proto: ProtoKeySerialization): Key {
        val access = SecretKeyAccess.INSTANCE
        // A wrong type URL raises IllegalArgumentException rather than the declared
        // GeneralSecurityException, so callers catching only the declared type will not catch it.
        if (proto.typeUrl != "type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key") throw IllegalArgumentException(
            "Wrong type URL in call to ChaCha20Poly1305Parameters.parseParameters"
        )
        try {
            val format = ChaCha20Poly1305Key.parseFrom(proto.value, ExtensionRegistryLite.getEmptyRegistry())
            // A version field other than 0 is rejected before any key bytes are read.
            if (format.version != 0) throw GeneralSecurityException("Only version 0 keys are accepted")
            val outputPrefixType = proto.outputPrefixType
            // Maps the output prefix type to a variant by its ordinal
            val variant = when (outputPrefixType.ordinal) {
                1 -> Variant.TINK
                2 -> Variant.CRUNCHY
                3 -> Variant.NO_PREFIX
                // Ordinals 2 and 4 both yield CRUNCHY, while ordinal 0 and any ordinal above 4
                // throw; the error text reports the enum's number, not its ordinal.
                4 -> Variant.CRUNCHY
                else -> throw GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.number)
            }
            // Wrapping the key bytes as SecretBytes requires the SecretKeyAccess token fetched at
            // the start of the method.
            return com.google.crypto.tink.aead.ChaCha20Poly1305Key.create(
                variant,
                SecretBytes.copyFrom(format.keyValue.toByteArray(), access),
                proto.idRequirement
            )
        } catch (e: InvalidProtocolBufferException) {
            // The protobuf exception is not attached as a cause, so only this fixed message
            // reaches the caller.
            throw GeneralSecurityException("Parsing ChaCha20Poly1305Key failed")
        }
    }
}
