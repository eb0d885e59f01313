/*
 * Pairs a bitmap with its last access time, which the cache compares when evicting.
 */
package fi.selbenix.maggio.reader.editions.rendering

import android.graphics.Bitmap
import java.util.Date

class EditionsReaderImageCacheEntry(val image: Bitmap) {
    var used = Date()
    fun update() {
        used = Date()
    }
}
