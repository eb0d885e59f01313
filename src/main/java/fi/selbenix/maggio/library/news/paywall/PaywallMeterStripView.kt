package fi.selbenix.maggio.library.news.paywall

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The strip under the article browser's bar that tells how many free articles the meter has left,
 * with a Get Access button; in [backgroundColor] and [textColor].
 */
class PaywallMeterStripView(
    context: Context,
    backgroundColor: Int,
    textColor: Int,
) : LinearLayout(context) {
    private val textView = TextView(context).apply { setTextColor(textColor) }
    private val getAccessButton = Button(context).apply {
        setTextColor(textColor)
        setBackgroundColor(backgroundColor)
        isAllCaps = false
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(backgroundColor)
        addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(getAccessButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, 0, padding, 0)
    }

    fun setText(text: String?) {
        textView.text = text
    }

    /** The Get Access button's text; no text hides the button. */
    fun setGetAccessText(text: String?) {
        getAccessButton.text = text
        getAccessButton.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setOnGetAccessClickListener(listener: OnClickListener?) {
        getAccessButton.setOnClickListener(listener)
    }
}
