/*
 * Serves as a log message source and as a Tink key parser that turns a serialized proto key into
 * an XChaCha20Poly1305Key. parseKey checks the type URL, parses the proto bytes, and requires
 * version 0. It then maps the output prefix type to a variant and wraps the key bytes together
 * with the serialization's id requirement. classId affects only message().
 */
package fi.selbenix.booklibraryui.readbookslist

import com.google.crypto.tink.Key
import com.google.crypto.tink.SecretKeyAccess
import com.google.crypto.tink.aead.XChaCha20Poly1305Parameters
import com.google.crypto.tink.internal.KeyParser
import com.google.crypto.tink.internal.ProtoKeySerialization
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.crypto.tink.proto.XChaCha20Poly1305Key
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.crypto.tink.util.SecretBytes

import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.common.Log

import java.security.GeneralSecurityException

// Shared log message provider and key parser; classId selects the log message.
class ReadBooksListStoreLambda3(private val classId: Int) : Log.LogMessage, KeyParser.KeyParsingFunction {
    override fun message(): String {
        return when (classId) {
            // 0 gives the read-books text; any other value delegates to BookLoadingController.
            0 -> "Read books list updated"
            else -> BookLoadingController.loadingLogMessage()
        }
    }

    @Throws(GeneralSecurityException::class)
    override fun parseKey(serialization: ProtoKeySerialization): Key {
        // This access token is what lets SecretBytes.copyFrom accept raw key bytes.
        val access = SecretKeyAccess.INSTANCE
        // A mismatched URL is reported as IllegalArgumentException rather than
        // GeneralSecurityException.
        if (serialization.typeUrl != "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key") {
            throw IllegalArgumentException(
                "Wrong type URL in call to XChaCha20Poly1305Parameters.parseParameters"
            )
        }
        try {
            val protoKey =
                XChaCha20Poly1305Key.parseFrom(
                    serialization.value, ExtensionRegistryLite.getEmptyRegistry())
            if (protoKey.version != 0) {
                throw GeneralSecurityException("Only version 0 keys are accepted")
            }

            val outputPrefixType = serialization.outputPrefixType
            val variant = when (outputPrefixType) {
                // LEGACY and CRUNCHY both become the CRUNCHY variant, and RAW means no prefix; any
                // other type is rejected with its numeric value.
                OutputPrefixType.LEGACY, OutputPrefixType.CRUNCHY ->
                    XChaCha20Poly1305Parameters.Variant.CRUNCHY
                OutputPrefixType.TINK -> XChaCha20Poly1305Parameters.Variant.TINK
                OutputPrefixType.RAW -> XChaCha20Poly1305Parameters.Variant.NO_PREFIX
                else -> throw GeneralSecurityException(
                    "Unable to parse OutputPrefixType: " + outputPrefixType.number
                )
            }
            return com.google.crypto.tink.aead.XChaCha20Poly1305Key.create(
                variant,
                SecretBytes.copyFrom(protoKey.keyValue.toByteArray(), access),
                serialization.idRequirement
            )
        } catch (e: InvalidProtocolBufferException) {
            // Protobuf failures are rethrown as GeneralSecurityException without the original
            // exception attached as cause.
            throw GeneralSecurityException("Parsing XChaCha20Poly1305Key failed")
        }
    }
}
