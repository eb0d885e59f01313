package fi.selbenix.editions.internal

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.urldownload.awaitOnMainLooper
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.editions.internal.service.SyncBroadcaster
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IssueCatalogSyncTest {
    private val issues = StubIssues()

    @After
    fun tearDown() = issues.close()

    @Test
    fun syncFillsTheCatalogAndAnUnchangedListEndsAsNotModified() {
        val ends = mutableListOf<Boolean>()
        LocalBroadcastManager.getInstance(issues.context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                ends.add(intent.getBooleanExtra(SyncBroadcaster.EXTRA_SYNC_SUCCESS, false))
            }
        }, IntentFilter(SyncBroadcaster.ACTION_SYNC_END))
        val sync = LibrarySync(
            issues.context, DistributionServiceProvider, ExecutorPool.fsExecutor, issues.catalog,
            SyncBroadcaster(LocalBroadcastManager.getInstance(issues.context)), { true }, { true },
            issues.etagStore, { StorageOption.INTERNAL }, null,
        )
        fun syncAndWait(): Boolean {
            val count = ends.size
            sync.syncIssues()
            awaitOnMainLooper { ends.size > count }
            return ends.last()
        }

        assertTrue(syncAndWait())
        assertEquals(listOf("December 16, 2026", "December 15, 2026"), issues.catalog.allIssues().map { it.name })
        val firstEtag = issues.etagStore.etag
        assertNotNull(firstEtag)

        // The stub adds an issue: the list changes, so it comes whole with a new ETag.
        val listFile = File(issues.dataDir, "dist/timesunion/v4/issues_metadata.json")
        val list = JSONObject(listFile.readText())
        val added = JSONObject(list.getJSONArray("issues").getJSONObject(0).toString())
            .put("guid", "3f1c6a52-8d2e-4b7a-9c11-0a5e2f7b1d03").put("name", "December 17, 2026")
            .put("published_at", "2026-12-17T06:00:00Z")
        listFile.writeText(list.put("issues", list.getJSONArray("issues").put(added)).toString())
        assertTrue(syncAndWait())
        assertEquals(3, issues.catalog.allIssues().size)
        assertEquals("December 17, 2026", issues.catalog.latestIssueForProductTag("timesunion")?.name)
        assertTrue(firstEtag != issues.etagStore.etag)

        // Unchanged: 304 ends the refresh as a success and keeps the catalog.
        assertTrue(syncAndWait())
        assertEquals(3, issues.catalog.allIssues().size)
    }
}
