/*
 * Returns page bitmaps and thumbnails from the cache, and on a miss renders them from the page's
 * files and stores the result.
 */
package fi.selbenix.maggio.reader.editions.rendering

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.reader.editions.Page

class EditionsReaderImageProvider(val displayDpiScale: Float) {
    val cache = EditionsReaderImageCache()
    val renderer = EditionsReaderImageRenderer()

    fun purgeCache() {
        cache.clear()
    }

    fun requestImage(page: Page, pixelSize: IntSize): Bitmap? {
        // Images are keyed by page id and pixel size, so each requested size of a page is cached
        // separately.
        var image = cache.getImage(EditionsReaderImageKey(page.id, pixelSize))
        if (image == null) {
            image = renderer.renderImage(page.paths, pixelSize, displayDpiScale)
            // A failed render returns null and is not cached, so the next request tries to render
            // it again.
            if (image != null) {
                cache.setImage(EditionsReaderImageKey(page.id, pixelSize), image)
            }
        }
        return image
    }

    fun requestThumbnail(page: Page): Bitmap? {
        var image = cache.getThumbnail(page.id)
        if (image == null) {
            image = renderer.renderThumbnail(page.paths)
            if (image != null) {
                cache.setThumbnail(page.id, image)
            }
        }
        return image
    }
}
