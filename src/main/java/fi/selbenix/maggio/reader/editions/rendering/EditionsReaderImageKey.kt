package fi.selbenix.maggio.reader.editions.rendering

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import java.util.UUID

/** A page image in the cache: the page and the pixel size it was rendered at. */
data class EditionsReaderImageKey(val pageId: UUID, val pixelSize: IntSize)

/** The bytes the bitmap's pixels take. */
fun Bitmap.imageMemory(): Long = allocationByteCount.toLong()
