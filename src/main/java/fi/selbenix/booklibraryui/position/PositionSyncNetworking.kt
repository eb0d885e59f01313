/*
 * Runs reading-position sync requests as reducer effects that answer with PositionSyncCommand
 * values. Each request is built by a NetworkingDownloadFactory against a changeable base URL and
 * run through TokenProviderDownload.perform with the reading-position trigger. Each public method
 * wraps an Rx Single or Completable in an Effect whose callback gets either a success command or
 * ReportError. Uploads then request ReadFromServer whether they succeed or fail.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.Gson

import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Completable
import fi.selbenix.rxjava.Single

import java.net.URL

class PositionSyncNetworking(
    baseURL: URL,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    private val gson: Gson,
    tokenProvider: TokenProvider,
) {

    private val downloadFactory = NetworkingDownloadFactory(
        baseURL = baseURL,
        downloadFactory = downloadFactory
    )

    private val tokenProviderDownload = TokenProviderDownload(
        tokenProvider = tokenProvider,
        downloadQueue = downloadQueue
    )

    /**
     * Reads and writes go straight to the wrapped factory, so a new value applies to requests it
     * builds afterwards.
     */
    var baseURL: URL
        get() = downloadFactory.baseURL
        set(value) {
            downloadFactory.baseURL = value
        }

    /**
     * The download is passed as a builder, leaving its creation to perform.
     */
    private fun download(createDownload: () -> URLDownload): Single<URLDownload> =
        tokenProviderDownload.perform(
            createDownload = createDownload,
            triggerTokenRequest = TokenProvider.TokenRequestTrigger.READING_POSITION_OPERATION
        )

    fun readFromServer(userKey: String, etag: String?): Effect<PositionSyncCommand> =
        Effect { callback ->
            readPositionsSingle(userKey, etag)
                .subscribeBy(
                    onError = { callback(ReportError(it)) },
                    onSuccess = { callback(UpdateWithServerState(ServerState(it.contentPositions, it.etag), it.response)) }
                )
        }

    private fun readPositionsSingle(userKey: String, etag: String?): Single<ContentPositionsResponse> =
        download { downloadFactory.remotePositions(userKey, etag) }
            .map { download ->
                val responseString = download.responseAsUTF8String
                // An empty body counts as a failure, so the Effect sends ReportError instead of
                // updating the server state.
                if (responseString.isNotEmpty()) {
                    val model = gson.fromJson(responseString, ContentPositions::class.java)
                    val etag = download.etag

                    // The raw JSON string and etag are kept next to the parsed model so
                    // UpdateWithServerState also receives the raw response.
                    ContentPositionsResponse(model, responseString, etag)
                } else {
                    throw Exception("no content")
                }
            }

    fun registerDevice(userKey: String): Effect<PositionSyncCommand> =
        Effect { callback ->
            registerDeviceSingle(DeviceRegistrationRequest(userKey = userKey))
                .subscribeBy(
                    onError = { callback(ReportError(it)) },
                    onSuccess = { callback(UpdateDevice(it.deviceKey)) }
                )
        }

    private fun registerDeviceSingle(request: DeviceRegistrationRequest): Single<DeviceRegistrationResponse> {
        // A serialisation failure is logged and returned as an error Single, so no request is sent
        // and the Effect reports ReportError.
        val model = try {
            gson.toJson(request)
        } catch (ex: Exception) {
            Log.warn(ex)
            return Single.error(ex)
        }
        return download { downloadFactory.registerDevice(model) }
            .map { download ->
                gson.fromJson(download.responseAsUTF8String, DeviceRegistrationResponse::class.java)
            }
    }

    fun registerUser(): Effect<PositionSyncCommand> =
        Effect { callback ->
            registerUserSingle()
                .subscribeBy(
                    onError = { callback(ReportError(it)) },
                    onSuccess = { callback(UpdateUser(it.userKey)) }
                )
        }

    private fun registerUserSingle(): Single<UserRegistrationResponse> =
        download(downloadFactory::registerUser)
            .map { download ->
                gson.fromJson(download.responseAsUTF8String, UserRegistrationResponse::class.java)
            }


    private fun uploadPositionCompletable(position: UploadablePosition): Completable {
        // Same rule as device registration: if serialisation fails, no upload is made.
        // ignoreElement then drops the response, so only success or failure counts.
        val model = try {
            gson.toJson(position)
        } catch (ex: Exception) {
            Log.warn(ex)
            return Completable.error(ex)
        }
        return download { downloadFactory.uploadPosition(model) }
            .ignoreElement()
    }

    /**
     * The uploads are merged, so the first failure ends the whole batch with onError and the
     * upload list is not cleared. An empty list completes at once, which still sends
     * ClearUploadList followed by ReadFromServer. The subscription is not kept, so the batch
     * cannot be cancelled from here.
     */
    fun uploadPositions(positions: List<UploadablePosition>): Effect<PositionSyncCommand> =
        Effect { callback ->
            Completable.merge(positions.map { position -> uploadPositionCompletable(position) })
                .subscribeBy(
                    onComplete = { callback(ClearUploadList).also { callback(ReadFromServer) } },
                    onError = { callback(ReportError(it)).also { callback(ReadFromServer) } }
                )
                .ignoreDisposable()
        }
}
