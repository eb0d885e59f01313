package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.net.URL

/**
 * Images of the n3k news front that are already on the device: [exact] finds the image of a URL,
 * [largest] the largest stored variant of the same URL whatever its query. Both answer on the
 * main thread, with an empty Optional when there is no such image.
 */
class LocalAsyncImageProvider(
    private val exact: (URL) -> Single<Optional<Bitmap>>,
    private val largest: (URL) -> Single<Optional<Bitmap>>,
) {
    fun existingImage(url: URL): Single<Optional<Bitmap>> = exact(url)

    fun largestImageIgnoringQueryParameters(url: URL): Single<Optional<Bitmap>> = largest(url)
}

private val mainThreadScheduler = Schedulers.from { command -> Handler(Looper.getMainLooper()).post(command) }

/**
 * The image [lookup] finds in the news cache (off the main thread), delivered on the main thread;
 * empty when the app has no news cache or the cache has no such image.
 */
fun newsCacheImage(newsCache: Single<Optional<NewsCache>>, lookup: (NewsCache) -> Bitmap?): Single<Optional<Bitmap>> =
    newsCache
        .observeOn(Schedulers.io())
        .map { (cache) -> Optional(cache?.let(lookup)) }
        .onErrorReturn { Optional(null) }
        .observeOn(mainThreadScheduler)
