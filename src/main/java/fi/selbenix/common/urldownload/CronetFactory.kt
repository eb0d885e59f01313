/*
 * Builds a CronetEngine for the download code, preferring the Play Services Cronet provider and
 * falling back to the bundled Java provider when installing it throws. The provider choice is
 * probed once and kept in a shared field, and create is synchronized so concurrent first calls do
 * not both run the install. Each engine gets HTTP/2 and Brotli, public key pins for two hosts
 * unless debug certificates are allowed, and an optional disk HTTP cache.
 */
package fi.selbenix.common.urldownload

import android.content.Context

import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.net.CronetProviderInstaller
import com.google.android.gms.tasks.Tasks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log

import java.io.File
import java.util.GregorianCalendar

import org.chromium.net.CronetEngine
import org.chromium.net.impl.JavaCronetProvider

object CronetFactory {
    /**
     * Null until the first create call; afterwards it holds whether the Play provider installed,
     * so later calls skip the blocking install.
     */
    private var usePlayCronetEngine: Boolean? = null

    @JvmOverloads
    @Synchronized
    fun create(context: Context, allowDebugCertificates: Boolean, cacheConfig: CacheConfig? = null): CronetEngine {
        // Tasks.await blocks until the provider install finishes, so create must be called off the
        // main thread.
        Assertions.assertNotMainThread()

        usePlayCronetEngine = usePlayCronetEngine
            ?: try {
                Tasks.await(CronetProviderInstaller.installProvider(context))
                true
            } catch (t: Throwable) {
               Log.warn(t)

                if (t.cause is GooglePlayServicesRepairableException) {
                    Log.debug { "Google Play Services repairable. Not doing anything for now." }
                }
                false
            }

        val cronetEngineBuilder =
            if (usePlayCronetEngine!!) {
                CronetEngine.Builder(context)
            } else {
                JavaCronetProvider(context).createBuilder()
            }
                .enableHttp2(true)
                .enableBrotli(true)

        if (!allowDebugCertificates) {
            val certificateHashBase64 = certificatePublicKeysMatchingFingerprints()
            val expirationDate = GregorianCalendar(2100, 0, 1).time
            // The false argument is Cronet's includeSubdomains flag, so the pins apply to these
            // exact hosts only.
            cronetEngineBuilder.addPublicKeyPins("assets.example", certificateHashBase64, false, expirationDate)
            cronetEngineBuilder.addPublicKeyPins("content.example", certificateHashBase64, false, expirationDate)
        }

        cacheConfig?.let {
            // The storage path must name an existing directory before the disk cache is enabled;
            // cacheSize is the cache's limit in bytes.
            ensureDirExists(cacheConfig.cacheDir)
            cronetEngineBuilder.setStoragePath(cacheConfig.cacheDir.absolutePath)
            cronetEngineBuilder.enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cacheConfig.cacheSize)
        }

        return cronetEngineBuilder.build()
    }

    data class CacheConfig(
        val cacheDir: File,
        val cacheSize: Long
    )
}
