package fi.selbenix.maggio.library.news

import android.widget.ImageView

import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder

class NewsFeedFrontImageLoaderFactory(private val imagesStore: NewsFeedFrontImagesStore,
                                      private val pathProvider: (String) -> String) {
    /**
     * Read once per factory, so every loader it creates shares the same asset pack, which may be
     * null.
     */
    private val assetPack: AssetPack? = AssetPackHolder.getAssetPack()

    fun loader(view: ImageView): NewsFeedFrontImageLoader {
        return NewsFeedFrontImageLoader(imagesStore, pathProvider, view, assetPack)
    }
}

/**
 * Loaders of the front images of the feed at [url] from the factory's front images store (the
 * images the feed's provider downloaded), for views that show the feed's headlines.
 */
fun NewsFeedProviderFactory.imageLoaderFactory(url: String): NewsFeedFrontImageLoaderFactory? {
    if (url.isBlank()) return null
    return NewsFeedFrontImageLoaderFactory(frontImagesStore, frontImagePathProvider(url))
}
