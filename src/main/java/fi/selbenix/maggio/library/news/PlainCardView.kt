/*
 * Draws a stroked rounded rectangle with the card's own corner radius on top of the normal card
 * drawing, but only while both a border color and a border width are set.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.cardview.widget.CardView

/**
 * Card View that draws a plain rounded border with the given color and width.
 */
class PlainCardView(context: Context) : CardView(context, null) {
    var borderColor: Int? = null
    var borderWidth: Float? = null
    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (borderColor != null && borderWidth != null) {
            paint.color = borderColor as Int
            paint.strokeWidth = borderWidth as Float
            paint.style = Paint.Style.STROKE
            // The stroke is centred on the view's edges, so about half of the border width lies
            // outside the bounds and may be clipped.
            canvas.drawRoundRect(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                radius,
                radius,
                paint
            )
        }
    }
}
