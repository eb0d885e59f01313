/*
 * Shows a bottom sheet listing every speed from PlaybackSpeedProvider, labelled by its
 * stringValue. Tapping an entry passes that speed to the selection callback and then closes the
 * sheet. The presenter keeps no state, so each call builds a fresh dialog.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialog

import fi.selbenix.booklibraryui.databinding.AudiobooksSheetListItemBinding
import fi.selbenix.booklibraryui.databinding.EmptySheetLayoutBinding
import fi.selbenix.common.Log

class SpeedSelectionPresenter(
    private val layoutInflater: LayoutInflater,
    private val selection: (PlaybackSpeed) -> Unit,
) {
    private fun selectSpeed(dialog: BottomSheetDialog, speed: PlaybackSpeed) {
        selection(speed)
        dialog.dismiss()
    }

    @SuppressLint("InflateParams")
    fun openSpeedSelectionDialog(context: Context) {
        if (context is Activity && context.isFinishing) {
            return
        }
        val dialog = BottomSheetDialog(context)
        val root = EmptySheetLayoutBinding.inflate(layoutInflater).root as ViewGroup
        for (speed in PlaybackSpeedProvider.speeds) {
            val entry = AudiobooksSheetListItemBinding.inflate(layoutInflater, null, false)
            entry.sheetListItemText.text = speed.stringValue
            // Each listener captures its own loop value and its own dialog, so a tap reports the
            // speed shown on that row.
            entry.sheetListItem.setOnClickListener { selectSpeed(dialog, speed) }
            root.addView(entry.root)
        }
        dialog.setContentView(root)
        // Errors from show are logged instead of propagated.
        try {
            dialog.show()
        } catch (ex: Exception) {
            Log.error(ex)
        }
    }
}
