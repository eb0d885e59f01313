package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate

/**
 * Public key pins for Cronet: the SHA-256 of the public key (SubjectPublicKeyInfo) of each system
 * root certificate whose SHA-256 fingerprint is one of AppdataPinningInterceptor.FINGERPRINTS.
 * User-installed roots are not looked at. Empty when the system store cannot be read.
 */
fun certificatePublicKeysMatchingFingerprints(): Set<ByteArray> {
    val pins = LinkedHashSet<ByteArray>()
    try {
        val keyStore = KeyStore.getInstance("AndroidCAStore")
        keyStore.load(null, null)
        for (alias in keyStore.aliases()) {
            if (!alias.contains("system")) continue
            val certificate = keyStore.getCertificate(alias) as? X509Certificate ?: continue
            val fingerprint = AppdataPinningInterceptor.getCertificateSha256Fingerprint(certificate) ?: continue
            if (AppdataPinningInterceptor.FINGERPRINTS.none { it.contentEquals(fingerprint) }) continue
            pins.add(MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded))
        }
    } catch (e: Exception) {
        Log.warn("Could not read the system certificates for pinning", e)
    }
    return pins
}
