/*
 * Serves two roles over one target. As a BiFunction, it passes a
 * BookDetailsFragmentExternalSyntheticLambda13 and both inputs to
 * BookDetailsFragment.openExternallyCombine. As a CacheWriter.ProgressListener, it forwards
 * progress to a ProgressiveDownloader's progressListener. Only the role that matches the target's
 * runtime type can be called without a cast failure.
 */
package fi.selbenix.booklibraryui.fragments

import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.ProgressiveDownloader
import fi.selbenix.rxjava.functions.BiFunction

class BookDetailsFragmentExternalSyntheticLambda14(val target: Any) : CacheWriter.ProgressListener, BiFunction<Any?, Any?, Any?> {
    override fun apply(t1: Any?, t2: Any?): Any? {
        return BookDetailsFragment.openExternallyCombine(target as BookDetailsFragmentExternalSyntheticLambda13, t1, t2)
    }

    override fun onProgress(requestLength: Long, bytesCached: Long, newBytesCached: Long) {
        val task: DownloadManager.Task? = (target as ProgressiveDownloader).progressListener
        // Nothing is reported while the listener is null. For example, 500 of 2000 bytes cached is
        // reported as 25.0.
        if (task != null) {
            // Percentage is -1 when the request length is unknown or zero
            task.onProgress(requestLength, bytesCached, if (requestLength != -1L && requestLength != 0L) bytesCached * 100.0f / requestLength else -1.0f)
        }
    }
}
