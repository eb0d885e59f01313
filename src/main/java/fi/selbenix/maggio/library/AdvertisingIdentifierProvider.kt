/*
 * Reads the device advertising ID and limit-tracking flag from Google Play services on the shared
 * CPU executor and returns a Kovenant promise at once. The promise resolves with a null identifier
 * when Play services are missing and rejects on any other exception.
 */
package fi.selbenix.maggio.library

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import fi.selbenix.common.ExecutorPool
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

public object AdvertisingIdentifierProvider {

    public fun advertisingIdentifier(context: Context): Promise<AdvertisingInfo, Exception> {
        val deferred = deferred<AdvertisingInfo, Exception>()

        // The client calls block, so they run off the caller's thread.
        ExecutorPool.cpuExecutor.execute {
            var idClient: AdvertisingIdClient? = null
            try {
                idClient = AdvertisingIdClient(context, 30000, false, false)
                idClient.start()
                deferred.resolve(
                    AdvertisingInfo(
                        identifier = idClient.info.id,
                        isLimitTrackingEnabled = idClient.info.isLimitAdTrackingEnabled,
                    ),
                )
            } catch (e: GooglePlayServicesNotAvailableException) {
                // Google Play services not available, resolve without an identifier.
                deferred.resolve(
                    AdvertisingInfo(
                        identifier = null,
                        isLimitTrackingEnabled = false,
                    ),
                )
            } catch (e: Exception) {
                deferred.reject(e)
            } finally {
                // Runs on success and failure alike; idClient is still null if the constructor
                // threw.
                idClient?.finish()
            }
        }

        return deferred.promise
    }
}
