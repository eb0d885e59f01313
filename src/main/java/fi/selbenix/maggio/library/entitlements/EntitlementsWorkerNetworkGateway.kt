/*
 * Builds an HTTP request to the entitlements endpoint and turns its asynchronous completion into a
 * Kovenant promise. The public entitlements method calls entitlementsRequest, which adds the jwt
 * query parameter, bearer token, Authorization header and timeouts. It then passes the download to
 * the private overload, which registers a completion listener before queueing it. The promise
 * resolves with the parsed response plus the raw body, and rejects otherwise.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload

import java.net.URI
import java.net.URL

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class EntitlementsWorkerNetworkGateway(
  private val entitlementsWorkerUrl: URL,
  private val appdataNetworking: AppdataNetworking,
) {
  private fun entitlementsRequest(token: String?, jwt: String?, externalAccountAuthorization: String?): URLDownload {
    var url = entitlementsWorkerUrl

    if (jwt != null) {
      val jwtQuery = "jwt=${jwt}"

      val uri = url.toURI()
      // Keeps any existing query: a base query "a=b" becomes "a=b&jwt=..."; without one, the query
      // is just "jwt=...".
      val query = uri.query?.let { it + "&$jwtQuery" } ?: jwtQuery
      // The multi-argument URI constructor quotes characters not legal in a query, so the jwt text
      // is encoded when the URL is rebuilt.
      url = URI(uri.scheme, uri.authority, uri.path, query, uri.fragment).toURL()
    }

    val download = appdataNetworking.downloadToMemory(url)

    if (token != null) {
      download.setBearerToken(token)
    }

    if (externalAccountAuthorization != null) {
      download.setRequestHeader("Authorization", externalAccountAuthorization)
    }

    download.setConnectTimeout(15_000)
    download.setReadTimeout(15_000)

    return download
  }

  fun entitlements(token: String?, jwt: String?, externalAccountAuthorization: String?): Promise<Pair<EntitlementsWorkerResponse, String>, Exception> =
    entitlements(entitlementsRequest(token, jwt, externalAccountAuthorization))

  private fun entitlements(download: URLDownload): Promise<Pair<EntitlementsWorkerResponse, String>, Exception> {
    val deferred = deferred<Pair<EntitlementsWorkerResponse, String>, Exception>()

    download.setListener(object : URLDownload.Listener() {
      override fun onCompletion(download: URLDownload, successful: Boolean, exception: Exception?) {
        download.responseAsUTF8String?.let { str ->
          val code = download.httpStatusCode
          // Integer division accepts every status from 200 to 299; for example, 204 / 100 is 2.
          if (code / 100 == 2) {
            val response = EntitlementsWorkerResponse.response(str)
            if (response != null) {
              deferred.resolve(Pair(response, str))
            } else {
              // A 2xx body that the parser rejects becomes a rejection here, because response
              // returns null instead of throwing.
              deferred.reject(Exception("could not parse response"))
            }
          } else {
            // A non-2xx status rejects even when a body exists; the wrapped cause may be null.
            deferred.reject(Exception(exception))
          }
        } ?: run {
          deferred.reject(Exception(exception))
        }
      }
    })

    appdataNetworking.queueDownload(download, true)

    return deferred.promise
  }
}
