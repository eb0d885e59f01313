/*
 * Shows an article's front image in one ImageView, reacting to the shared images store, which it
 * listens to from construction. loadArticleFrontImage records the wanted path and asks the store
 * to load it. When the store reports that path as available, the stored path is resolved through
 * StoredImagePathCallback, and Picasso then loads that file. invalidate blocks these updates and
 * cancels Picasso's request until the next loadArticleFrontImage clears the flag.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.widget.ImageView

import com.squareup.picasso.Picasso

import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.rxjava.Single

/**
 * Should only be called on the main thread.
 */
class NewsFeedFrontImageLoader(
        private val imagesStore: NewsFeedFrontImagesStore,
        private val pathProvider: (String) -> String,
        internal val imageView: ImageView,
        private val assetPack: AssetPack?
) : NewsFeedFrontImagesStore.NewsFeedFrontImagesStoreListener {

    internal val picasso: Single<Picasso> = PicassoHolder.picasso
    internal var requestedImagePath: String? = null
    internal var invalidated: Boolean = false
    internal val mainThreadExecutor = UiThreadExecutor

    init {
        imagesStore.addListener(this@NewsFeedFrontImageLoader)
    }

    override fun imageAvailableAtPath(path: String) {
        if (invalidated) {
            return
        }

        // The store notifies every listener, so reports for paths this view no longer wants are
        // dropped here.
        if (requestedImagePath == path) {
            imagesStore.storedImagePath(path, StoredImagePathCallback(this, path))
        }
    }

    internal fun loadImageFromPath(path: String) {
        success(picasso) {
            // The path is a local file. RGB_565 uses two bytes per pixel instead of four, and
            // fit() waits until the view has been measured.
            val request = it.load("file://$path")
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
            // Keep showing the current image until the new one is ready
            if (imageView.drawable != null) {
                request.placeholder(imageView.drawable)
                        .noFade()
            }
            request.into(imageView)
        }
    }

    fun invalidate() {
        invalidated = true

        success(picasso){
            it.cancelRequest(imageView)
        }
    }

    fun loadArticleFrontImage(article: NewsArticle) {
        val articleId = article.uuid().toString()

        // Figure out if we really need to reload the image, or if it's already loaded
        val imagePath = pathProvider(articleId)
        // When the same article is requested again, the current image stays on screen, but the
        // store is still asked to load it.
        val shouldLoad = requestedImagePath != imagePath

        if (shouldLoad) {
            // First cancel any ongoing image request
            success(picasso) { it.cancelRequest(imageView) }
            // Remove the old image
            imageView.setImageDrawable(null)
        }

        requestedImagePath = imagePath
        // Re-enables the availability updates that a previous invalidate blocked.
        invalidated = false
        imagesStore.loadImage(imagePath)
    }

    fun loadPlaceholder() {
        // Nothing is loaded when there is no asset pack or the pack lacks this file.
        assetPack?.getFilePath("list_image_placeholder_small_two_column.png")?.let { placeholderPath ->
            loadImageFromPath(placeholderPath)
        }
    }

    fun placeholderIsAvailable(): Boolean {
        return assetPack?.getFilePath("list_image_placeholder_small_two_column.png") != null
    }
}
