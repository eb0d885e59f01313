package fi.selbenix.editions.internal

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.urldownload.awaitOnMainLooper
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IssueDownloadTest {
    private val issues = StubIssues()

    @After
    fun tearDown() = issues.close()

    private fun download(guid: String): IssueDownloader.Result {
        val entry = issues.catalog.issue(UUID.fromString(guid))!!
        var result: IssueDownloader.Result? = null
        IssueDownloader.downloadIssue(entry) { result = it }
        awaitOnMainLooper { result != null }
        return result!!
    }

    @Test
    fun entitledIssueIsDownloadedAndAnotherIsRefused() {
        val actions = mutableListOf<String>()
        LocalBroadcastManager.getInstance(issues.context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                actions.add(intent.action!!)
            }
        }, IntentFilter(IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE).apply { addAction(IssueDownloader.ACTION_ISSUE_READY) })
        // The saved list (none yet) loads at setup; the issues come from the stub through a sync.
        issues.dataDir.resolve("dist/timesunion/v4/issues_metadata.json")
            .copyTo(DataStorage.issuesJsonFile(issues.context, StorageOption.INTERNAL)!!, overwrite = true)
        var loaded = false
        issues.catalog.updateIssues { loaded = it }
        val entitlements = DistEntitlementsProviderHolder.distEntitlementsProvider!!
        awaitOnMainLooper { loaded && entitlements.accessToEverything() != IssueAccess.UNKNOWN }

        assertEquals(IssueDownloader.Result.DOWNLOADED, download(StubIssues.ENTITLED_GUID))
        val entry = issues.catalog.issue(UUID.fromString(StubIssues.ENTITLED_GUID))!!
        assertTrue(entry.isOnDisk && entry.isReadyToBePreparedForPresentation)
        val issueDir = File(DataStorage.issuesCacheDir(issues.context, StorageOption.INTERNAL), StubIssues.ENTITLED_GUID)
        assertEquals("page 3\n", File(issueDir, "pages/3.mdf").readText())
        awaitOnMainLooper { IssueDownloader.ACTION_ISSUE_READY in actions }
        assertTrue(IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE in actions)

        assertEquals(IssueDownloader.Result.NO_ACCESS, download(StubIssues.NOT_ENTITLED_GUID))
        assertFalse(File(issueDir.parentFile, StubIssues.NOT_ENTITLED_GUID).exists())

        IssueDownloader.deleteIssue(entry.uuid)
        assertFalse(issueDir.exists() || entry.isOnDisk)
    }
}
