package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.rxjava.exceptions.UndeliverableException
import fi.selbenix.rxjava.plugins.RxJavaPlugins

object RxJavaUtils {
    /**
     * Errors that RxJava could not deliver, because the subscriber had already gone or the source
     * had already terminated, are logged instead of crashing the app. Every other error that
     * reaches RxJavaPlugins (e.g. one with no onError handler) still goes to the thread's uncaught
     * exception handler, as by default.
     */
    @JvmStatic
    fun setUndeliverableExceptionHandler() {
        RxJavaPlugins.setErrorHandler { error ->
            if (error is UndeliverableException) {
                Log.warn("Undeliverable exception received: ${error.cause}")
                return@setErrorHandler
            }
            val thread = Thread.currentThread()
            thread.uncaughtExceptionHandler?.uncaughtException(thread, error)
        }
    }
}
