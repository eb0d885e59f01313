package fi.selbenix.maggio.library.ui.view.styles

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * Marks a link in laid-out text. The tap is found and handled by the view that draws the text
 * (from the span's [url]); the span itself does nothing on click and keeps the text's own look.
 */
class CustomClickableSpan(val url: String) : ClickableSpan() {

    override fun onClick(widget: View) = Unit

    override fun updateDrawState(ds: TextPaint) = Unit
}
