package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.Cancelable
import org.chromium.net.UrlRequest

/** The cancel handle of a download's current Cronet request. */
class CancelableCronetRequest(private val urlRequest: UrlRequest) : Cancelable {
    override fun cancel() {
        urlRequest.cancel()
    }
}
