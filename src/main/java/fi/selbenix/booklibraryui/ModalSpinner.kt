package fi.selbenix.booklibraryui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater

/** A spinner over the screen that the user can't dismiss, shown while an edit goes to the server. */
class ModalSpinner(context: Context) {
    private val dialog = Dialog(context).apply {
        setContentView(LayoutInflater.from(context).inflate(R.layout.booklibraryui_spinner_dialog, null))
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
