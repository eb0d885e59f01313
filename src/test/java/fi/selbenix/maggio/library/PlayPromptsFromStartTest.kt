/*
 * Checks that the app, started against the local stub server, opens Play's in-app update prompt
 * and its review flow when its app config asks for them. Two Robolectric shadows replace the
 * static create methods of AppUpdateManagerFactory and ReviewManagerFactory, so the app gets the
 * Play library's fakes; listing their packages in instrumentedPackages is what lets them be
 * shadowed. Each test edits a copy of the stub data, starts the stub and the app on it, and polls
 * the main looper until the fake records the prompt. The shadows keep their state in companion
 * objects, which outlive one test, so the update manager must be set before the app starts.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode

/**
 * Play's prompts from the app's start, with the Play library's own fakes in place of the Play Store
 * (its factories answer them): the in-app update prompt and the review prompt.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayPromptsFromStartTest.PlayUpdates::class, PlayPromptsFromStartTest.PlayReviews::class],
)
class PlayPromptsFromStartTest {
    /**
     * Takes effect only because com.google.android.play.core.appupdate is instrumented in the
     * class's Config.
     */
    @Implements(AppUpdateManagerFactory::class)
    class PlayUpdates {
        companion object {
            /**
             * Set by the update test before starting the app; if the app asks for a manager while
             * this is null, the `!!` in create throws.
             */
            var manager: FakeAppUpdateManager? = null

            @JvmStatic
            @Implementation
            fun create(context: Context): AppUpdateManager = manager!!
        }
    }

    @Implements(ReviewManagerFactory::class)
    class PlayReviews {
        companion object {
            /**
             * Companion state, so it is shared by every test in the class; the review test expects
             * exactly its own activity in it.
             */
            val launchedOver = mutableListOf<Activity>()

            @JvmStatic
            @Implementation
            fun create(context: Context): ReviewManager = object : FakeReviewManager(context) {
                // Records the activity before delegating, so the test can check which screen the
                // review flow ran over.
                override fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> {
                    launchedOver.add(activity)
                    return super.launchReviewFlow(activity, reviewInfo)
                }
            }
        }
    }

    /** Starts the app on the stub with [appConfigPart] added to its app config, and runs [then]. */
    private fun startWith(appConfigPart: String, then: (LibraryActivity) -> Unit) {
        // Puts the fragment right after the first "{": `{"a":1}` becomes `{ "review_prompt":
        // {...},"a":1}`. Because a comma follows the fragment, the root object must already have a
        // member.
        val dataDir: Path = stubDataCopy("distribution/appconfig.json") { it.replaceFirst("{", "{ $appConfigPart,") }
        val stub = startStubOnAppPort(dataDir)
        try {
            // Started inside try, so the stub stops and the copied data is deleted even when the
            // app fails to start or an assertion fails.
            then(startLibrary())
        } finally {
            stub.stop()
            dataDir.toFile().deleteRecursively()
        }
    }

    @Test
    fun anUpdateOfferedByPlayShowsTheUpdatePrompt() {
        // The fake offers an update with version code 2 to a client whose version is 3 days stale.
        val manager = FakeAppUpdateManager(ApplicationProvider.getApplicationContext()).apply {
            setUpdateAvailable(2)
            setClientVersionStalenessDays(3)
        }
        PlayUpdates.manager = manager
        // Staleness 3 is at least the flexible threshold 2 but below the immediate threshold 10,
        // so the test expects a FLEXIBLE update.
        startWith(""""in_app_update_config": {"enabled": true, "flexible_update_threshold": 2, "immediate_update_threshold": 10}""") {
            awaitOnMainLooper { manager.isConfirmationDialogVisible }
            assertEquals(AppUpdateType.FLEXIBLE, manager.typeForUpdateInProgress)
        }
    }

    @Test
    fun aDueReviewPromptLaunchesPlaysReviewFlowOverTheLibrary() {
        // Zero minimum launches and zero days make the prompt due on the very first start.
        startWith(""""review_prompt": {"minimum_launches": 0, "minimum_days_as_user": 0}""") { library ->
            awaitOnMainLooper { PlayReviews.launchedOver.isNotEmpty() }
            assertEquals(listOf(library), PlayReviews.launchedOver)
        }
    }
}

/** A copy of the project's stubs/data, in a temporary folder, with [file] in it changed by [edit]. */
internal fun stubDataCopy(file: String, edit: (String) -> String): Path {
    // A temporary copy of the stub data, so the edit never touches the project's own files.
    val copy = copyOfStubData()
    // Reads the file, applies edit and writes the result back in place, in the copy only.
    File(copy, file).let { it.writeText(edit(it.readText())) }
    return copy.toPath()
}
