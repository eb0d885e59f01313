/*
 * Stand-in for the e-paper reader's native page renderer, which draws a page from its page
 * description (MDF) and its bitmap and text stores. Here each page is a plain placeholder: a light
 * sheet with a frame and the page number read from the page description ("page N").
 */
package fi.selbenix.maggio.reader.rendering

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File

object MDFPageRenderer {

    @JvmStatic
    fun renderPage(
        mdfPath: String,
        bitmapStorePath: String,
        textStorePath: String,
        commonBitmapPath: String,
        width: Int,
        height: Int,
        hiDpi: Boolean,
    ): Bitmap? {
        val description = File(mdfPath).takeIf { it.isFile }?.readText() ?: return null
        if (width <= 0 || height <= 0) return null
        val pageNumber = description.trim().removePrefix("page").trim()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(245, 245, 240))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            style = Paint.Style.STROKE
            strokeWidth = if (hiDpi) 4f else 2f
        }
        canvas.drawRect(8f, 8f, width - 8f, height - 8f, paint)
        paint.style = Paint.Style.FILL
        paint.textSize = height / 8f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(pageNumber, width / 2f, height / 2f, paint)
        return bitmap
    }
}
