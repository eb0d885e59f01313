package fi.selbenix.editions.internal.entitlements

import java.net.URL

/**
 * Information needed to download an issue archive and its metadata.
 *
 * The archive is decrypted with [decryptKey] and either [iv] or [dataIv].
 */
internal data class DistDownloadInfo(
    val archiveUrl: URL,
    val metadataUrl: URL,
    val variantName: String?,
    val metadataVersion: Int,
    val archiveVersion: Int,
    val iv: String?,
    val decryptKey: String,
    val dataIv: String?
)
