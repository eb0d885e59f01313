/*
 * Builds the offline-download stack for audiobook tracks: a Cronet-backed HTTP data source
 * factory, a disk cache in the given directory, and a DownloadManager that writes into that cache.
 * One StandaloneDatabaseProvider backs both the cache index and the download index, and the
 * factory and cache are returned with the manager so callers can read the downloaded bytes.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.exoplayer.offline.DownloadManager

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import kotlin.Triple

import org.chromium.net.CronetEngine
import org.chromium.net.impl.JavaCronetProvider

object DownloadManagerFactory {

    fun create(
        context: Context,
        trackContentsDirectory: File,
    ): Triple<DownloadManager, CronetDataSource.Factory, SimpleCache> {
        val databaseProvider = StandaloneDatabaseProvider(context.applicationContext)
        // Runs the Cronet network callbacks for every data source the factory creates.
        val executor = Executors.newSingleThreadExecutor()
        // Without Play Services' Cronet (it fails to install), the Java implementation serves.
        val cronetEngine =
            try {
                CronetEngine.Builder(context).build()
            } catch (e: RuntimeException) {
                JavaCronetProvider(context).createBuilder().build()
            }
        val cronetDataSourceFactory =
            CronetDataSource.Factory(cronetEngine, executor)
        // NoOpCacheEvictor keeps downloaded tracks until they are removed explicitly.
        val cache =
            SimpleCache(
                trackContentsDirectory,
                NoOpCacheEvictor(),
                databaseProvider
            )
        // The direct executor lets each download task fetch data on its own thread instead of a
        // pool.
        val downloadManager = DownloadManager(
            context,
            databaseProvider,
            cache,
            cronetDataSourceFactory,
            Executor { it.run() }
        )
        // Download one track at a time
        downloadManager.maxParallelDownloads = 1
        return Triple(downloadManager, cronetDataSourceFactory, cache)
    }
}
