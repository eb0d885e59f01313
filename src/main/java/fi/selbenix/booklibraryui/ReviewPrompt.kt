/*
 * Decides whether now is a good time to ask for a review. It first rejects the request if the
 * stored last-prompt date falls within the configured gap between prompts. Otherwise it reads the
 * read-books list and requires enough books and enough whole days since the earliest read. A true
 * result also saves the current date as the last prompt, so a positive answer counts as prompting.
 */
package fi.selbenix.booklibraryui

import android.content.SharedPreferences

import fi.selbenix.common.NormalClock
import fi.selbenix.common.getDate
import fi.selbenix.common.interfaces.Clock
import fi.selbenix.common.putDate
import fi.selbenix.rxjava.Single

import java.util.Calendar
import java.util.concurrent.TimeUnit

class ReviewPrompt(var reviewPromptConfig: BookLibraryAppconfig.ReviewPrompt, private val preferences: SharedPreferences, private val clock: Clock = NormalClock()) {

    private val readBooksListStore = Provider.readBooksListStore

    fun opportuneMomentForReviewPrompt(): Single<Boolean> {
        val minimumDaysAsUser = reviewPromptConfig.minimumDaysBetweenPrompts

        val lastPromptDate = preferences.getDate("lastpromptdate")

        val date = clock.currentDate

        if (lastPromptDate != null) {
            val nDaysAgo: Calendar = Calendar.getInstance()
            nDaysAgo.time = date
            nDaysAgo.add(Calendar.DAY_OF_YEAR, -minimumDaysAsUser)
            // With a 30-day gap on day 100 of the year, the cutoff is day 70. A prompt on day 80
            // returns false without reading the store.
            if (lastPromptDate > nDaysAgo.time) {
                return Single.just(false)
            }
        }

        return readBooksListStore.getSingle().map { readBooksListStoreOptional ->

            val items = readBooksListStoreOptional?.value?.serverReadBooksList?.items ?: emptyList()

            if (items.size < reviewPromptConfig.minimumBooksRead) {
                return@map false
            }

            val firstRead = items.minBy { it.date }

            val timeAsUser = date.time - firstRead.date.time
            // Conversion truncates, so 47 hours counts as one day.
            if (TimeUnit.DAYS.convert(timeAsUser, TimeUnit.MILLISECONDS) < reviewPromptConfig.minimumDaysAsUser) {
                return@map false
            }

            val editor = preferences.edit()
            // The date is saved only on the true path, so a false answer leaves the gap unchanged.
            editor.putDate("lastpromptdate", date).apply()
            return@map true
        }
    }
}
