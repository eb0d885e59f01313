/*
 * Fills the progress badge on a cover. It is hidden for music and for items with no position that
 * are not completed. Completed items show a localized completed string, and other items show a
 * rounded percentage from BookProgress. The number and the percent sign use separate fonts from
 * FontProvider, each falling back to the default typeface.
 */
package fi.selbenix.booklibraryui

import android.graphics.Typeface
import android.text.SpannableString
import android.view.View
import android.widget.TextView

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.binding.FontProvider
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.common.Log

public class BookProgressOverlay {
    private val valueFont = FontProvider.progressValueFont ?: Typeface.DEFAULT
    private val unitFont = FontProvider.progressUnitFont ?: Typeface.DEFAULT

    public fun update(containerView: View, progressView: TextView, epubPosition: PositionMarker?,
                      audiobookPosition: Position?, isCompleted: Boolean, isMusic: Boolean) {

        Log.verbose { "Epub position: $epubPosition" }
        Log.verbose { "Audiobook position: $audiobookPosition" }

        // A completed item with no positions still shows the badge, with the completed text.
        if (isMusic || (epubPosition == null && audiobookPosition == null && !isCompleted)) {
            containerView.visibility = View.GONE
        } else {
            containerView.visibility = View.VISIBLE

            val progressViewText = if (isCompleted) {
                containerView.resources.getString(R.string.booklibraryui_book_progress_completed)
            } else {
                val progress = BookProgress(epubPosition, audiobookPosition, isCompleted)
                // For example, progress 0.456 gives 45.6, which rint rounds to "46". Halves round
                // to even, so 12.5 gives 12.
                val number = Math.rint(progress.progress * 100).toInt().toString()
                check(valueFont != null)
                check(unitFont != null)
                // A hair space separates the number from the percent sign.
                val formattedString = "$number\u200A%"

                val spannableString = SpannableString(formattedString)

                // The value font covers the digits and the unit font covers the rest, so for "46"
                // the spans are 0..2 and 2..4.
                spannableString.setSpan(Api28TypefaceSpan(valueFont), 0, number.length, 0)
                spannableString.setSpan(Api28TypefaceSpan(unitFont), number.length, spannableString.length, 0)

                spannableString
            }

            progressView.text = progressViewText
        }
    }
}
