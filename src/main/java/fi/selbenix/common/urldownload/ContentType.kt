package fi.selbenix.common.urldownload

/** Media types set on requests with setContentType and setAccept. */
enum class ContentType(val value: String) {
    JSON("application/json")
}
