/*
 * Classifies playback failures by network state and exception type, and provides a Single that
 * resolves once internet connectivity is present. Callers of waitForConnection share one cached
 * Single until it succeeds or stopWaitingForConnection clears it; onDestroy clears it and turns
 * off the provider's monitoring.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.datasource.HttpDataSource
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.DownloadError
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

class PlaybackConnectionMonitor(
    private val networkStateProvider: NetworkStateProvider,
) {

    /**
     * Shared pending wait; null means the next waitForConnection call builds a new Single.
     */
    private var waitingForConnection: Single<Unit>? = null

    val connectionListener: Observable<Boolean> = networkStateProvider.connectionListener

    enum class ErrorReason {
        NO_NETWORK, NETWORK_ERROR, NONE
    }

    fun errorReason(exception: Throwable): ErrorReason {
        // Being offline overrides the exception, so any error maps to NO_NETWORK when there is no
        // connectivity.
        if (!networkStateProvider.isInternetConnectionAvailable) {
            return ErrorReason.NO_NETWORK
        }

        return when (exception) {
            is AudiobooksError.BadHttpStatus -> if (exception.statusCode >= 500) ErrorReason.NETWORK_ERROR else ErrorReason.NONE
            is HttpDataSource.HttpDataSourceException,
            is SocketTimeoutException,
            is DownloadError,
            is SSLException,
            -> ErrorReason.NETWORK_ERROR
            is IOException -> if (exception.javaClass.name == "java.io.IOException") ErrorReason.NETWORK_ERROR else ErrorReason.NONE
            else -> ErrorReason.NONE
        }
    }

    fun onDestroy() {
        stopWaitingForConnection()
        networkStateProvider.monitoringEnabled = false
    }

    fun stopWaitingForConnection() {
        waitingForConnection = null
    }

    fun waitForConnection(): Single<Unit> {
        Log.debug { "Waiting for connection" }
        return waitingForConnection ?: run {
            waitingForConnection = if (networkStateProvider.isInternetConnectionAvailable) {
                Log.debug { "Connection already available, delaying" }
                // Already online: emit after one second on the UI executor, then clear the cache.
                Single
                    .just(Unit)
                    .delay(1, TimeUnit.SECONDS, Schedulers.from(ExecutorPool.uiExecutor))
                    .doOnSuccess {
                        waitingForConnection = null
                    }
            } else {
                // Offline: complete on the first true emission; firstOrError errors if the
                // listener completes before one arrives.
                networkStateProvider.connectionListener
                    .filter { it == true }
                    .map {
                        waitingForConnection = null
                        Log.debug { "Connection available" }
                        Unit
                    }
                    .firstOrError()
            }
            waitingForConnection!!
        }
    }
}
