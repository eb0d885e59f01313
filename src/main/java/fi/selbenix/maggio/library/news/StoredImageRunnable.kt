package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.success

/**
 * Rechecks the loader when run, because the requested path or invalidation can change between the
 * store callback and this task.
 */
internal class StoredImageRunnable(private val outer: StoredImagePathCallback, private val storedPath: String) : Runnable {

    override fun run() {
        // If the loader has changed the image that it wants to show, these don't match up
        if (outer.loader.requestedImagePath == outer.path && !outer.loader.invalidated) {
            // Cancel any ongoing request and load the new one
            success(outer.loader.picasso) { it.cancelRequest(outer.loader.imageView) }
            outer.loader.loadImageFromPath(storedPath)
        }
    }
}
