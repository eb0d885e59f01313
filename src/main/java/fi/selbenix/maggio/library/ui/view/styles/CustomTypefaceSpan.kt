package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Draws the spanned text in [typeface] (TypefaceSpan takes only family names before API 28).
 * A null typeface leaves the text as it is.
 */
class CustomTypefaceSpan(private val typeface: Typeface?) : MetricAffectingSpan() {

    override fun updateDrawState(textPaint: TextPaint) = apply(textPaint)

    override fun updateMeasureState(textPaint: TextPaint) = apply(textPaint)

    private fun apply(paint: Paint) {
        val typeface = typeface ?: return
        val oldStyle = paint.typeface?.style ?: 0
        // Bold or italic asked for by an outer style but missing from the font is faked.
        val missing = oldStyle and typeface.style.inv()
        if (missing and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (missing and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }
}
