package fi.selbenix.maggio.library.ui.view.styles

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.model.LineHeightMode

/**
 * A text look from the app config: font (by name, from the asset pack), size in sp, line height
 * mode, colour and capitalisation. The font is looked up when first used.
 */
class TextViewStyle(
    private val fontProvider: () -> String,
    val textSizeSP: Float,
    val lineHeightMode: LineHeightMode,
    val color: Int,
    val uppercase: Boolean,
    private val context: Context,
) {
    val typeface: Typeface? by lazy { fontProvider().typeface() }

    /**
     * Extra space between lines, in pixels, that makes the line height the font's own
     * (ascent to descent plus leading) at [textSizeSP].
     */
    val leading: Float by lazy {
        val paint = Paint()
        paint.typeface = typeface
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSP, context.resources.displayMetrics)
        val metrics = paint.fontMetrics
        metrics.leading.coerceAtLeast(0f)
    }
}
