/*
 * Turns a page's stored files into bitmaps: full pages go through the MDF renderer at the
 * requested pixel size, and thumbnails are decoded from an AVIF file sampled toward a fixed size.
 */
package fi.selbenix.maggio.reader.editions.rendering

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.reader.editions.EditionPageFilePaths
import fi.selbenix.maggio.reader.rendering.MDFPageRenderer
import fi.selbenix.maggio.reader.util.ExtendedFormatsBitmapUtils

class EditionsReaderImageRenderer {
    fun renderImage(pageImagePaths: EditionPageFilePaths, pixelSize: IntSize, dpiScale: Float): Bitmap? {
        // The final flag is true only for display scales of 2.0 or more, for example 2.75 gives
        // true and 1.5 gives false.
        return MDFPageRenderer.renderPage(
            pageImagePaths.mdfPath, pageImagePaths.bitmapStorePath,
            pageImagePaths.textStorePath, pageImagePaths.commonBitmapPath,
            pixelSize.width, pixelSize.height, dpiScale >= PIXEL_DENSITY_THRESHOLD
        )
    }

    fun renderThumbnail(pageImagePaths: EditionPageFilePaths): Bitmap? {
        return ExtendedFormatsBitmapUtils.avifDecodeSampledBitmapFromFile(
            pageImagePaths.thumbnailPath, THUMBNAIL_SIZE, THUMBNAIL_SIZE
        )
    }

    companion object {
        private const val PIXEL_DENSITY_THRESHOLD = 2.0f
        /**
         * Used as both the width and the height passed to the thumbnail decoder.
         */
        private const val THUMBNAIL_SIZE = 512
    }
}
