/*
 * Runs the editions library end to end against the local stub server that StubIssues sets up: the
 * feed is refreshed, an edition is looked up by guid and downloaded, then checked on disk and
 * deleted. Access depends on the token in issues.tokenGateway and on the entitlements JWT that
 * EntitlementsProvider fetches with it, so the first test swaps that token to show a refusal and
 * then a success. Every asynchronous answer is awaited by pumping the main looper.
 */
package fi.selbenix.editions

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.urldownload.awaitOnMainLooper
import fi.selbenix.editions.internal.StubIssues
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import java.io.File
import java.net.URL
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's path: editions from the app config's URLs, downloads with the user's entitlements JWT. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditionsDownloadTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own stub server and its own
     * copy of the stub data; tearDown closes them.
     */
    private val issues = StubIssues()

    @After
    fun tearDown() = issues.close()

    /**
     * The lookup's callback must run before edition!! is read straight after it, so a lookup that
     * answers later fails here; the download's completion is awaited and its error returned, null
     * meaning success.
     */
    private fun download(editions: Editions, guid: String): EditionsError? {
        var edition: Edition? = null
        editions.editionProvider.edition(UUID.fromString(guid)) { edition = it }
        // Wrapping the error in Result tells a null error (success) apart from no answer yet.
        var result: Result<EditionsError?>? = null
        editions.editionPresenter.downloadEdition(edition!!, object : EditionsAction {
            override fun completed(error: EditionsError?, uuid: UUID) {
                result = Result.success(error)
            }
        })
        awaitOnMainLooper { result != null }
        return result!!.getOrThrow()
    }

    private fun updatedEditions(): Editions {
        val base = issues.stub.baseUrl()
        val editions = Editions.create(
            context = issues.context,
            appdataNetworking = AppdataNetworkingImpl(issues.context),
            tokenProvider = EditionsTokenProvider(issues.entitlements),
            issueListUrlTemplate = "$base/dist/%s/v4/issues_metadata.json",
            organization = "timesunion",
            downloadInfoUrl = URL("$base/editions/download_info"),
            serviceEndpoint = "$base/distribution/",
            issuesEtagStore = issues.etagStore,
        )
        var upToDate: Boolean? = null
        // Waits for the feed refresh's callback and requires it to report true, so every test
        // starts from a loaded feed.
        editions.updateFeed { upToDate = it }
        awaitOnMainLooper { upToDate != null }
        assertEquals(true, upToDate)
        return editions
    }

    @Test
    fun signedInUserDownloadsAnEditionThatAnAnonymousUserIsRefused() {
        val editions = updatedEditions()

        // Not signed in: the JWT lists no entitlements, so the stub refuses the download info.
        issues.tokenGateway.token = null
        assertEquals(EditionsError.NO_ACCESS, download(editions, StubIssues.SUBSCRIBER_GUID))
        assertTrue(editions.downloadedEditionsProvider.downloadedEditions().isEmpty())

        // Signed in: the entitlements are refreshed, and the new JWT lets the download through.
        val anonymousJwt = issues.entitlements.jwt
        issues.tokenGateway.token = StubIssues.SUBSCRIBER_TOKEN
        // (A refresh the refusal started may still be on its way with the anonymous answer.)
        awaitOnMainLooper {
            // Every poll starts another refresh that ignores expiry, so a late answer for the old
            // token is overtaken; the loop ends once the JWT is set and differs from the anonymous
            // one.
            issues.entitlements.refreshEntitlementsIgnoringExpiry()
            issues.entitlements.jwt != null && issues.entitlements.jwt != anonymousJwt
        }
        val progress = mutableListOf<Int>()
        // Registered before the download starts so every progress broadcast is caught; -1 marks a
        // broadcast without the progress extra.
        LocalBroadcastManager.getInstance(issues.context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                progress.add(intent.getIntExtra(IssueDownloader.EXTRA_PROGRESS, -1))
            }
        }, IntentFilter(IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE))
        assertEquals(null, download(editions, StubIssues.SUBSCRIBER_GUID))
        assertTrue(progress.isNotEmpty())
        val downloaded = editions.downloadedEditionsProvider.downloadedEditions()
        // Exactly one edition is on disk, the subscriber's; the refused attempt left nothing
        // behind.
        assertEquals(listOf(UUID.fromString(StubIssues.SUBSCRIBER_GUID)), downloaded.map { it.id })
        assertNotEquals(anonymousJwt, issues.entitlements.jwt)

        var deleted = false
        // deleted is read straight after the call, so the deletion's callback has to run before
        // deleteEdition returns.
        editions.downloadedEditionsManager.deleteEdition(downloaded.single().id) { deleted = true }
        assertTrue(deleted)
        assertTrue(editions.downloadedEditionsProvider.downloadedEditions().isEmpty())
    }

    @Test
    fun aDeletedEditionWhoseGuidIsInCapitalsLeavesNoFolder() {
        // The feed names the issue by its guid in capitals; the download info is served under that name.
        val guid = StubIssues.ENTITLED_GUID.uppercase()
        // The guid is rewritten in both the metadata and the authorization file of the test's
        // copy, so feed and authorization name the issue the same way.
        listOf("issues_metadata.json", "issues_authorization.json").map { File(issues.dataDir, "dist/timesunion/v4/$it") }
            .forEach { it.writeText(it.readText().replace(StubIssues.ENTITLED_GUID, guid)) }
        val info = File(issues.dataDir, "editions/download_info")
        // renameTo returns false rather than throwing when it fails, hence the assertion.
        assertTrue(File(info, "${StubIssues.ENTITLED_GUID}.json").renameTo(File(info, "$guid.json")))
        val editions = updatedEditions()
        assertEquals(null, download(editions, guid))
        // The issue's folder carries the guid exactly as the feed gave it, capitals included.
        val issueDir = File(DataStorage.issuesCacheDir(issues.context, StorageOption.INTERNAL), guid)
        assertTrue(issueDir.isDirectory)

        // UUID.toString gives lower case, yet deleting by this UUID must still remove the folder
        // named in capitals; the next line checks that it really went.
        editions.downloadedEditionsManager.deleteEdition(UUID.fromString(guid)) {}
        assertFalse(issueDir.exists())
    }
}
