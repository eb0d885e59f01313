/*
 * Turns a download info JSON string into a DistDownloadInfo carried on a Result constant. Any
 * exception during parsing yields PARSING_FAILED, valid JSON lacking required values yields
 * INVALID_ENTITLEMENT, and a complete response yields OK with downloadInfo set.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.nonEmptyString
import java.net.URL
import org.json.JSONObject

/**
 * Helper for parsing a download info JSON response.
 */
internal object DistDownloadInfoParser {

    enum class Result {

        /**
         * Parsing finished successfully.
         */
        OK,

        /**
         * Parsing failed, e.g. invalid JSON syntax.
         */
        PARSING_FAILED,

        /**
         * JSON was syntactically valid, but one of the values does not contain valid download info.
         */
        INVALID_ENTITLEMENT;

        /**
         * Set only through downloadInfo(), which parse calls on OK; the other constants are
         * returned without touching it.
         */
        var downloadInfo: DistDownloadInfo? = null
            private set

        fun downloadInfo(downloadInfo: DistDownloadInfo): Result {
            this.downloadInfo = downloadInfo
            return this
        }
    }

    fun parse(json: String) : DistDownloadInfoParser.Result {
        try {
            val responseObject = JSONObject(json)
            val archiveUrl = responseObject.nonEmptyString("archive_url")
            val metadataUrl = responseObject.nonEmptyString("metadata_url")
            val variantName = responseObject.nonEmptyString("variant_name")
            // optInt gives 0 when the key is missing or not numeric, which the >= 1 checks below
            // reject.
            val metadataVersion = responseObject.optInt("metadata_version")
            val archiveVersion = responseObject.optInt("package_version")
            val iv = responseObject.nonEmptyString("iv")
            val decryptKey = responseObject.nonEmptyString("key")
            val dataIv = responseObject.nonEmptyString("source_iv")
            // At least one of iv and source_iv must be present; e.g. only source_iv set passes
            // with iv null.
            if (archiveUrl != null
                && metadataUrl != null
                && !(iv == null && dataIv == null)
                && decryptKey != null
                && metadataVersion >= 1
                && archiveVersion >= 1
            ) {
                check(decryptKey != null)
                // URL() throws on a malformed address, which the catch turns into PARSING_FAILED
                // rather than INVALID_ENTITLEMENT.
                val download = DistDownloadInfo(
                    URL(archiveUrl),
                    URL(metadataUrl),
                    variantName,
                    metadataVersion,
                    archiveVersion,
                    iv,
                    decryptKey,
                    dataIv
                )
                return Result.OK.downloadInfo(download)
            }
            return Result.INVALID_ENTITLEMENT
        } catch (e: Exception) {
            Log.error(e)
            return Result.PARSING_FAILED
        }
    }
}
