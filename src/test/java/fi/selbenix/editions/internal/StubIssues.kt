package fi.selbenix.editions.internal

import android.app.Application
import android.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.model.IssuesEtagStore
import java.io.File
import java.net.URL
import stubs.StubServer

/** The stub server on a copy of stubs/data, and the editions set up against it as the app does. */
internal class StubIssues : AutoCloseable {
    val dataDir: File = File.createTempFile("stub-data", "").also { it.delete() }
    val stub: StubServer
    val context: Application = ApplicationProvider.getApplicationContext()
    val etagStore = IssuesEtagStore(PreferenceManager.getDefaultSharedPreferences(context))
    val catalog: IssueCatalog

    init {
        projectDataDir().copyRecursively(dataDir)
        stub = StubServer.start(0, dataDir.toPath())
        val storage = { StorageOption.INTERNAL }
        catalog = IssueCatalog(AllIssuesLoader(context, UiThreadExecutor, ExecutorPool.fsExecutor, storage, { etagStore.setEtag(null) }))
        EditionsLibrarySetup.configure(
            context = context,
            issueCatalog = catalog,
            appdataNetworking = AppdataNetworkingImpl(context),
            issuesEtagStore = etagStore,
            storageLocationProvider = storage,
            serviceEndpoint = "${stub.baseUrl()}/distribution/",
            serverName = "timesunion",
            contentEndpointTemplate = "${stub.baseUrl()}/dist/%s",
            distBaseUrl = "${stub.baseUrl()}/dist/",
            debugDownloadInfoUrl = URL("${stub.baseUrl()}/editions/download_info"),
        )
    }

    override fun close() {
        stub.stop()
        dataDir.deleteRecursively()
    }

    private fun projectDataDir(): File {
        var dir: File? = File(System.getProperty("user.dir")).absoluteFile
        while (dir != null) {
            val data = File(dir, "stubs/data")
            if (data.isDirectory) return data
            dir = dir.parentFile
        }
        error("stubs/data not found")
    }

    companion object {
        const val ENTITLED_GUID = "3f1c6a52-8d2e-4b7a-9c11-0a5e2f7b1d01"
        const val NOT_ENTITLED_GUID = "3f1c6a52-8d2e-4b7a-9c11-0a5e2f7b1d02"
    }
}
