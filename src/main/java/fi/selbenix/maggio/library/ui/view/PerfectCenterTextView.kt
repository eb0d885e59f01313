/*
 * Draws a TextView's text as a single string, centered on the pixel bounds of its actual glyphs
 * rather than on font metrics, so it sits at the exact middle of the view.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.text.method.TransformationMethod
import android.util.AttributeSet
import android.widget.TextView

public class PerfectCenterTextView : TextView {

    private var textString: String = ""
    private val textBounds = Rect()

    public constructor(context: Context) : this(context, null)

    public constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    public constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    public override fun onDraw(canvas: Canvas) {
        // The transformation is applied so that the string being measured and drawn matches what
        // the TextView would show, for example all caps.
        val method: TransformationMethod? = this.getTransformationMethod()
        this.textString = if (method != null) {
            method.getTransformation(this.getText(), this).toString()
        } else {
            this.getText().toString()
        }
        this.getPaint().getTextBounds(this.textString, 0, this.textString.length, this.textBounds)
        this.getPaint().setColor(this.getCurrentTextColor())

        // Padding, gravity and line breaks are ignored. Subtracting the center of the glyph bounds
        // puts that center at the view's center; with height 100 and bounds from -30 to 0, the
        // baseline lands at 50 + 15 = 65.
        canvas.drawText(this.textString, this.width / 2 - this.textBounds.exactCenterX(),
            this.height / 2 - this.textBounds.exactCenterY(), this.paint)
    }

}
