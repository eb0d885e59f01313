package fi.selbenix.common.urldownload

/** Sends a Content-Type header, whether or not the request has a body. */
fun URLDownload.setContentType(contentType: ContentType) {
    setRequestHeader("Content-Type", contentType.value)
}

fun URLDownload.setAccept(contentType: ContentType) {
    setRequestHeader("Accept", contentType.value)
}

/** Makes the request conditional on the etag; a null etag removes the condition. */
fun URLDownload.setIfNoneMatch(etag: String?) {
    setRequestHeader("If-None-Match", etag)
}
