/*
 * Sends in-app purchase descriptions to a verification endpoint as a JSON POST and turns the
 * asynchronous reply into a promise. The public purchasedProducts builds the download through
 * entitlementsRequest. The private overload then attaches a completion listener, queues the
 * download and returns the promise that the listener later resolves or rejects. A resolved value
 * pairs the parsed IapVerifyResponse with the raw response text.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class IapVerifyNetworkGateway(val iapVerifyUrl: URL,
                              val appdataNetworking: AppdataNetworking) {

    private fun entitlementsRequest(iapPurchaseDescriptions: InAppPurchaseDescriptions): URLDownload {
        val download = appdataNetworking.downloadToMemory(this.iapVerifyUrl)

        download.requestMethod = URLDownload.RequestMethod.POST
        download.setRequestHeader("Content-Type", "application/json")

        val iapVerifyRequest = iapPurchaseDescriptions.jsonRepresentation()
        // The JSON body is encoded as UTF-8 bytes, matching the application/json header set above.
        download.bytesToUpload = iapVerifyRequest.toByteArray(Charsets.UTF_8)

        return download
    }

    fun purchasedProducts(requestContent: InAppPurchaseDescriptions): Promise<Pair<IapVerifyResponse, String>, Exception> {
        return purchasedProducts(entitlementsRequest(requestContent),
                requestContent)
    }

    private fun purchasedProducts(download: URLDownload,
                                  iapDescriptions: InAppPurchaseDescriptions): Promise<Pair<IapVerifyResponse, String>, Exception> {
        val deferred = deferred<Pair<IapVerifyResponse, String>, Exception>()

        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                val response = download.responseAsUTF8String

                // A missing body rejects whatever the status code is, wrapping the download's
                // error, which may itself be null.
                if (response == null) {
                    deferred.reject(Exception(error))
                } else if (download.httpStatusCode / 100 == 2) {
                    // Only 2xx responses carry a parsable verification result
                    val purchased = IapVerifyResponse.response(response, iapDescriptions)

                    if (purchased != null) {
                        deferred.resolve(Pair(purchased, response))
                    } else {
                        deferred.reject(Exception("could not parse response"))
                    }
                } else {
                    // Non-2xx replies are rejected even when a body arrived; for example, status
                    // 404 gives 404 / 100 = 4.
                    deferred.reject(Exception(error))
                }
            }
        }

        appdataNetworking.queueDownload(download, true)

        return deferred.promise
    }
}
