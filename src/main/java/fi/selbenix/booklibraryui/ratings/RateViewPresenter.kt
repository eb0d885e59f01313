package fi.selbenix.booklibraryui.ratings

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider

/**
 * Asks the user for a rating (1 to 5 stars) of the book on a details page and posts it. A user who
 * is not signed in is asked to sign in first (through the token provider).
 */
class RateViewPresenter(
    private val ratingsProvider: RatingsProvider,
    private val metadata: Metadata,
    private val bookEventLogger: BookEventLogger?,
    private val tokenProvider: TokenProvider,
) {
    fun present(activity: Activity, userRating: Int?) {
        tokenProvider.token(TokenProvider.RequestReason.NoToken(), TokenProvider.TokenRequestTrigger.USER_RATINGS_GET)
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(onSuccess = { (token) ->
                if (token == null || activity.isFinishing) return@subscribeBy
                val choices = (1..5).map { "★".repeat(it) }.toTypedArray()
                AlertDialog.Builder(activity)
                    .setTitle(metadata.title)
                    .setSingleChoiceItems(choices, (userRating ?: 0) - 1) { dialog, which ->
                        dialog.dismiss()
                        rate(which + 1)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            })
    }

    private fun rate(value: Int) {
        ratingsProvider.postRating(metadata.guids(), value).subscribeBy(
            onSuccess = { Log.debug { "Rated ${metadata.guid}: $value" } },
            onError = { Log.warn(it) },
        )
    }
}
