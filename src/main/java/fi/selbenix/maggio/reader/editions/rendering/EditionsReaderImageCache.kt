/*
 * Keeps rendered page images and thumbnails in memory, evicting the least recently used entry
 * across both maps whenever their combined bitmap memory exceeds a fifth of the heap limit. Reads
 * refresh an entry's timestamp and writes trigger eviction, all under the instance lock, so the
 * private purge and totalSize only run while that lock is held.
 */
package fi.selbenix.maggio.reader.editions.rendering

import android.graphics.Bitmap
import java.util.UUID

class EditionsReaderImageCache {
    private val thumbnails = LinkedHashMap<UUID, EditionsReaderImageCacheEntry>()
    private val images = LinkedHashMap<EditionsReaderImageKey, EditionsReaderImageCacheEntry>()
    /**
     * A fifth of the maximum heap, for example about 102 MB when the heap limit is 512 MB.
     */
    private val maxSize = Runtime.getRuntime().maxMemory() / 5

    private fun totalSize(): Long {
        var result = 0L
        for (entry in thumbnails.values) {
            result += entry.image.imageMemory()
        }
        for (entry in images.values) {
            result += entry.image.imageMemory()
        }
        return result
    }

    // Evicts the least recently used entries until the cache fits in maxSize.
    private fun purge() {
        // A zero limit turns eviction off rather than emptying the cache on every write.
        if (maxSize == 0L) {
            return
        }
        // The total is recomputed from every entry on each pass, so each eviction rescans both
        // maps.
        while (totalSize() > maxSize) {
            val oldestThumbnail = thumbnails.minByOrNull { (_, value) -> value.used }
            val oldestImage = images.minByOrNull { (_, value) -> value.used }
            if (oldestThumbnail != null && oldestImage != null) {
                // On equal timestamps before() is false, so the image entry is evicted rather than
                // the thumbnail.
                if (oldestThumbnail.value.used.before(oldestImage.value.used)) {
                    thumbnails.remove(oldestThumbnail.key)
                } else {
                    images.remove(oldestImage.key)
                }
            } else if (oldestThumbnail != null) {
                thumbnails.remove(oldestThumbnail.key)
            } else if (oldestImage != null) {
                images.remove(oldestImage.key)
            } else {
                // Both maps are empty, so nothing is left to evict; breaking ends the loop.
                break
            }
        }
    }

    fun clear() {
        synchronized(this) {
            thumbnails.clear()
            images.clear()
        }
    }

    fun getImage(key: EditionsReaderImageKey): Bitmap? {
        synchronized(this) {
            val value = images[key]
            value?.update()
            return value?.image
        }
    }

    fun getThumbnail(uuid: UUID): Bitmap? {
        synchronized(this) {
            val value = thumbnails[uuid]
            value?.update()
            return value?.image
        }
    }

    fun setImage(key: EditionsReaderImageKey, image: Bitmap) {
        synchronized(this) {
            // Replacing an existing key resets its timestamp; if this bitmap alone exceeds the
            // limit, purge removes everything, including it.
            images[key] = EditionsReaderImageCacheEntry(image)
            purge()
        }
    }

    fun setThumbnail(uuid: UUID, image: Bitmap) {
        synchronized(this) {
            thumbnails[uuid] = EditionsReaderImageCacheEntry(image)
            purge()
        }
    }
}
