package fi.selbenix.maggio.library.n3k

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import fi.selbenix.common.appconfig.n3k.GradientPoint
import kotlin.math.roundToInt

/** Sizes and positions of the layout engine are in dp ("points"). */
data class Size(val width: Double, val height: Double) {
    companion object {
        val zero = Size(0.0, 0.0)
    }
}

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double) {
    /** Horizontal insets together. */
    val width: Double get() = left + right

    /** Vertical insets together. */
    val height: Double get() = top + bottom

    fun rounded(rounder: (Double) -> Double) = EdgeInsets(rounder(top), rounder(left), rounder(bottom), rounder(right))

    companion object {
        val zero = EdgeInsets(0.0, 0.0, 0.0, 0.0)
        fun uniform(amount: Double) = EdgeInsets(amount, amount, amount, amount)
        fun directional(horizontal: Double, vertical: Double) = EdgeInsets(vertical, horizontal, vertical, horizontal)
    }
}

data class LayoutPoint(val x: Double, val y: Double) {
    companion object {
        val zero = LayoutPoint(0.0, 0.0)

        /** A gradient point as a unit point of the gradient's rectangle. */
        fun fromGradientPoint(point: GradientPoint) = LayoutPoint(point.x, point.y)
    }
}

data class LayoutRect(val x: Double, val y: Double, val width: Double, val height: Double) {
    val origin: LayoutPoint get() = LayoutPoint(x, y)
    val size: Size get() = Size(width, height)
    val maxX: Double get() = x + width
    val maxY: Double get() = y + height
    val midX: Double get() = x + width / 2
    val midY: Double get() = y + height / 2

    fun moving(dx: Double, dy: Double) = LayoutRect(x + dx, y + dy, width, height)

    /** Edges at the origin side are inside, the far edges are not. */
    fun contains(point: LayoutPoint) = point.x >= x && point.x < maxX && point.y >= y && point.y < maxY

    fun inset(insets: EdgeInsets) = LayoutRect(
        x + insets.left,
        y + insets.top,
        (width - insets.width).coerceAtLeast(0.0),
        (height - insets.height).coerceAtLeast(0.0)
    )

    companion object {
        val zero = LayoutRect(0.0, 0.0, 0.0, 0.0)
        fun point(x: Double, y: Double) = LayoutPoint(x, y)
        fun make(origin: LayoutPoint, size: Size) = LayoutRect(origin.x, origin.y, size.width, size.height)
    }
}

enum class ColorMode { LIGHT, DARK }

/** The night mode of the context's configuration; light without a context. */
fun colorMode(context: Context?): ColorMode {
    val nightMode = (context?.resources ?: return ColorMode.LIGHT).configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return if (nightMode == Configuration.UI_MODE_NIGHT_YES) ColorMode.DARK else ColorMode.LIGHT
}

private val density: Double get() = Resources.getSystem().displayMetrics.density.toDouble()

fun dpToPixels(dp: Double): Double = dp * density

fun dpToPixels(dp: Float): Double = dp * density

fun pxToPoints(px: Int): Double = px / density

/**
 * Places a view at the frame (dp) inside its FrameLayout parent: the frame's origin becomes the
 * margins and its size the layout size, in whole pixels.
 */
fun View.setFrame(frame: LayoutRect) {
    val left = dpToPixels(frame.x).roundToInt()
    val top = dpToPixels(frame.y).roundToInt()
    val width = dpToPixels(frame.maxX).roundToInt() - left
    val height = dpToPixels(frame.maxY).roundToInt() - top
    val params = (layoutParams as? FrameLayout.LayoutParams) ?: FrameLayout.LayoutParams(width, height)
    params.width = width
    params.height = height
    params.leftMargin = left
    params.topMargin = top
    layoutParams = params
    if (parent !is ViewGroup) {
        layout(left, top, left + width, top + height)
    }
}

/** Moves the view to the origin (dp) inside its FrameLayout parent, keeping its size. */
fun View.setOrigin(origin: LayoutPoint) {
    val params = (layoutParams as? FrameLayout.LayoutParams)
        ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    params.leftMargin = dpToPixels(origin.x).roundToInt()
    params.topMargin = dpToPixels(origin.y).roundToInt()
    layoutParams = params
}
