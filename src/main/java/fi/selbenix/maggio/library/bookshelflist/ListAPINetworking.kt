/*
 * Executes list API requests and maps their outcomes to Failure types. Each operation has two
 * steps: a make*Request method builds the UrlDownloadRequest through ListAPI and may throw before
 * anything is sent, then add, delete or getAll runs that request through UrlSingleFactory.
 * Transport errors become NetworkError tagged with the operation, and unaccepted status codes
 * become BadStatus.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.rxjava.Single
import java.net.MalformedURLException

class ListAPINetworking(
  private val api: ListAPI,
  private val urlSingleFactory: UrlSingleFactory,
  private val parser: ListAPIParser,
) {
  fun add(
    operation: Operation.Add,
    request: UrlDownloadRequest,
  ): Single<Unit> {
    return urlSingleFactory.makeMemorySingle(request)
      .onErrorResumeNext { source -> Single.error(Failure.NetworkError(operation, source)) }
      .flatMap { memory ->
        if (memory.statusCode in 200..299) {
          Single.just(Unit)
        } else {
          Single.error(Failure.BadStatus(operation, memory.statusCode))
        }
      }
  }

  @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
  fun makeAddRequest(operation: Operation.Add): UrlDownloadRequest {
    return api.addRequest(operation.list, operation.item, operation.body)
  }

  fun delete(
    operation: Operation.Delete,
    request: UrlDownloadRequest,
  ): Single<Unit> {
    return urlSingleFactory.makeMemorySingle(request)
      .onErrorResumeNext { source -> Single.error(Failure.NetworkError(operation, source)) }
      .flatMap { memory ->
        if (memory.statusCode in 200..299) {
          Single.just(Unit)
        } else {
          Single.error(Failure.BadStatus(operation, memory.statusCode))
        }
      }
  }

  @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
  fun makeDeleteRequest(operation: Operation.Delete): UrlDownloadRequest {
    return api.deleteRequest(operation.list, operation.item)
  }

  fun getAll(request: UrlDownloadRequest): Single<ListAPIDataContainer> {
    return urlSingleFactory.makeMemorySingle(request)
      .onErrorResumeNext { source -> Single.error(Failure.NetworkError(Operation.GetAll, source)) }
      .flatMap { memory ->
        if (memory.statusCode == 200) {
          return@flatMap try {
            // The body is decoded twice, once for the parser and once to keep the raw text in the
            // container.
            val data = parser.parse(String(bytes = memory.bytes))
            Single.just(ListAPIDataContainer(data, String(memory.bytes)))
          } catch (e: Exception) {
            Single.error(Failure.BadData(Operation.GetAll, e))
          }
        } else {
          return@flatMap Single.error(Failure.BadStatus(Operation.GetAll, memory.statusCode))
        }
      }
  }

  @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
  fun makeGetAllRequest(): UrlDownloadRequest = api.getAllRequest()
}
