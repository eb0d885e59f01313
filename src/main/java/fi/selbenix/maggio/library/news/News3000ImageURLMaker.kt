package fi.selbenix.maggio.library.news

import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.n3k.DisplayItem
import java.net.MalformedURLException
import java.net.URL
import kotlin.math.roundToInt

/**
 * The URL an n3k image is loaded from: its content URL with the image's laid-out size (dp), the
 * screen's scale and the fit or fill mode asked of the image host, and the layout's own size
 * parameters, if any, added as they are.
 */
class News3000ImageURLMaker {
    fun layoutUrl(image: DisplayItem.Image, screenScale: Int, mode: ScaledImageUrlProvider.ScaledImageMode): URL? {
        val content = image.content as? DisplayItem.Image.ImageContent.URL ?: return null
        val size = IntSize(image.size.width.roundToInt(), image.size.height.roundToInt())
        var url = ScaledImageUrlProvider.scaledImageUrl(content.url.toString(), size, screenScale, mode)
        image.sizeParameters?.forEach { (name, value) -> url += "&$name=$value" }
        return try {
            URL(url)
        } catch (e: MalformedURLException) {
            Log.warn("Bad n3k image URL $url")
            null
        }
    }
}
