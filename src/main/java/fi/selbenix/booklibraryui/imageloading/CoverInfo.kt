package fi.selbenix.booklibraryui.imageloading

import android.graphics.drawable.Drawable
import fi.selbenix.common.IntSize
import java.net.URL

/** Where a cover is and how big it is (0 × 0 when unknown), with the drawable shown without one. */
data class CoverInfo(
    val url: URL?,
    val width: Int,
    val height: Int,
    val fallbackDrawable: Drawable? = null,
) {
    /** The size of the cover scaled to [width] (a square when its size is unknown). */
    fun resizedDimensions(width: Int): IntSize =
        if (this.width <= 0 || this.height <= 0) IntSize(width, width)
        else IntSize(width, (height.toLong() * width / this.width).toInt())

    companion object {
        val empty = CoverInfo(null, 0, 0, null)
    }
}
