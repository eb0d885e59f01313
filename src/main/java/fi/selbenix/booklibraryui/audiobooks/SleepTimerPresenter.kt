/*
 * Shows a bottom sheet of sleep timer choices and reflects the running timer in the player's
 * button or label. Picking an entry passes the duration in milliseconds to the selection callback,
 * or null for cancel, and closes the sheet. The owner then feeds the remaining time back through
 * updateSleepTimer, which stores it so updateColors can later pick the on or off color.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible

import com.google.android.material.bottomsheet.BottomSheetDialog

import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.binding.adapters.AudiobookPlayerActivityOverrideAdapter
import fi.selbenix.booklibraryui.databinding.AudiobooksSheetListItemBinding
import fi.selbenix.booklibraryui.databinding.EmptySheetLayoutBinding
import fi.selbenix.common.Log

class SleepTimerPresenter(
    private val layoutInflater: LayoutInflater,
    private val binding: AudiobookPlayerActivityOverrideAdapter,
    private val useBooksAppLayout: Boolean,
    private val selection: (Long?) -> Unit,
) {
    private val colorProvider = ColorProvider
    private val sleepTimerButton: TextView = binding.audiobooksSleepTimerIconButton
    /**
     * There is no label in the books-app layout; otherwise the label shows the remaining time.
     */
    private val sleepTimerLabel: TextView? = if (useBooksAppLayout) null else binding.audiobooksSleepTimerLabel
    private val durations = listOf(5, 10, 15, 30, 60)
    private var lastKnownTimeRemaining: Long? = null
    /**
     * Exactly one of button and sleepTimerLabel is non-null, so the icon button gets text and
     * color only when no label exists.
     */
    private val button = if (sleepTimerLabel != null) null else sleepTimerButton

    private fun selectItem(dialog: BottomSheetDialog, minutes: Int?) {
        if (minutes != null) {
            // Minutes become milliseconds, e.g. 15 becomes 900000, and the Long literal keeps the
            // product in Long.
            selection(minutes * 60_000L)
        } else {
            selection(null)
        }
        dialog.dismiss()
    }

    @SuppressLint("InflateParams")
    fun openSleepTimerDialog(context: Context) {
        if (context is Activity && context.isFinishing) {
            return
        }
        val dialog = BottomSheetDialog(context)
        val root = EmptySheetLayoutBinding.inflate(layoutInflater).root as ViewGroup
        // Cancel is listed first and reports null, which switches the timer off.
        val cancel = AudiobooksSheetListItemBinding.inflate(layoutInflater, null, false)
        cancel.sheetListItemText.text = context.getString(R.string.audiobooksSleepTimerCancel)
        cancel.sheetListItem.setOnClickListener { selectItem(dialog, null) }
        root.addView(cancel.root)
        for (minutes in durations) {
            val entry = AudiobooksSheetListItemBinding.inflate(layoutInflater, null, false)
            entry.sheetListItemText.text = context.getString(R.string.audiobooksSleepTimerDuration, minutes)
            entry.sheetListItem.setOnClickListener { selectItem(dialog, minutes) }
            root.addView(entry.root)
        }
        dialog.setContentView(root)
        // Any failure from show is logged and swallowed, so it never reaches the caller.
        try {
            dialog.show()
        } catch (ex: Exception) {
            Log.error(ex)
        }
    }

    fun updateColors() {
        // The color follows the last value given to updateSleepTimer, and nothing changes when
        // only the label exists because button is then null.
        if (lastKnownTimeRemaining != null) {
            button?.setTextColor(colorProvider.playerSleepTimerOnColor.toInt())
        } else {
            button?.setTextColor(colorProvider.playerSleepTimerOffColor.toInt())
        }
    }

    fun updateSleepTimer(lastKnownTimeRemaining: Long?) {
        val button = this.button
        val context = sleepTimerButton.context
        this.lastKnownTimeRemaining = lastKnownTimeRemaining
        if (lastKnownTimeRemaining == null) {
            button?.text = context.getString(R.string.audiobooksOff)
            sleepTimerLabel?.isGone = true
        } else {
            sleepTimerLabel?.isVisible = true
            // Milliseconds are truncated to whole seconds before formatting, e.g. 90500 ms becomes
            // 90 s.
            val remaining = DurationFormatter.formatSeconds((lastKnownTimeRemaining / 1_000).toInt())
            button?.text = remaining
            sleepTimerLabel?.text = remaining
        }
        updateColors()
    }
}
