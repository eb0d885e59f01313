package fi.selbenix.common.appconfig

/**
 * Which server answers download-info requests of editions: the Editions API (a debug URL) or the
 * distribution service.
 */
enum class EditionsDownloadInfoUrlType {
    EDITIONS,
    DIST,
}
