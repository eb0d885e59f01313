package fi.selbenix.maggio.library.reviews

import android.app.Activity
import android.content.SharedPreferences
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.AppDebugInfoProvider

/**
 * Asks the user for a Play review (Play's in-app review flow) at an opportune moment, when the
 * config's launch and day limits allow it.
 */
class ReviewPromptManager(
    private val config: ReviewPromptConfig,
    preferences: SharedPreferences,
    private val appDebugInfoProvider: AppDebugInfoProvider,
    private val reviewManagerFactory: (Activity) -> ReviewManager = { ReviewManagerFactory.create(it) },
) {
    val tracker = ReviewPromptTracker(preferences)

    private var requestInProgress = false

    /** Starts the review flow over the activity if a prompt is due; Play decides whether it shows. */
    fun opportunityToDisplayPrompt(activity: Activity) {
        if (requestInProgress || !tracker.isPromptDue(config)) return
        requestInProgress = true
        val manager = reviewManagerFactory(activity)
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (!request.isSuccessful || activity.isFinishing) {
                Log.warn("No review flow (version ${appDebugInfoProvider.versionNumber}): ${request.exception}")
                requestInProgress = false
                return@addOnCompleteListener
            }
            tracker.onPromptShown()
            manager.launchReviewFlow(activity, request.result).addOnCompleteListener {
                requestInProgress = false
            }
        }
    }
}
