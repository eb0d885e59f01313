package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import com.squareup.picasso.Picasso
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import java.net.URL

/**
 * URLs already passed to fetch() are kept here, and later calls skip them.
 */
object PicassoCacheWarmer {
    private val picasso = Provider.picasso.single.map { it.picasso }
    private val executer = ExecutorPool.cpuExecutor
    private val seenURLs = mutableSetOf<URL>()

    fun precacheImages(urls: List<URL>) {
        executer.execute {
            val urlsToPrecache = mutableListOf<URL>()
            for (url in urls) {
                if (!seenURLs.contains(url)) {
                    urlsToPrecache += url
                }
            }

            picasso.subscribeBy {
                for (url in urlsToPrecache) {
                    // RGB_565 uses two bytes per pixel and drops alpha. LOW priority lets
                    // on-screen loads go ahead of this warming.
                    it.load(url.toString())
                        .config(Bitmap.Config.RGB_565)
                        .priority(Picasso.Priority.LOW)
                        .fetch()
                    seenURLs += url
                }
            }
        }
    }
}
