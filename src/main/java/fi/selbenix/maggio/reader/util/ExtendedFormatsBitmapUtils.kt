package fi.selbenix.maggio.reader.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Decodes the image formats of issue thumbnails (AVIF, and the formats BitmapFactory knows). */
object ExtendedFormatsBitmapUtils {

    /** The image at [path], subsampled by a power of two to about [reqWidth] x [reqHeight]; null if unreadable. */
    @JvmStatic
    fun avifDecodeSampledBitmapFromFile(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= reqWidth && bounds.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2
        }
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }
}
