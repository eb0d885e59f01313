package fi.selbenix.common.ui

import fi.selbenix.common.IntSize

/**
 * Builds the URL of an image scaled by the image host: the original URL with the wanted size (in
 * pixels, multiplied by the scale factor), the scale factor and the mode as query parameters. A
 * width or height of 0 leaves that dimension free.
 */
object ScaledImageUrlProvider {
    enum class ScaledImageMode(val parameterValue: String) {
        /** The whole image fits in the size; the aspect ratio is kept. */
        FIT("fit"),
        /** The image fills the size and the overflow is cut; the aspect ratio is kept. */
        CROP("crop"),
        /** The image is scaled to the size exactly. */
        STRETCH("stretch"),
    }

    @JvmStatic
    fun scaledImageUrl(originalImageUrl: String, size: IntSize, scaleFactor: Int, mode: ScaledImageMode): String =
        build(originalImageUrl, size.width, size.height, scaleFactor, mode)

    @JvmStatic
    fun scaledImageUrl(originalImageUrl: String, requestedWidth: Int, requestedHeight: Int, scale: Int): String =
        build(originalImageUrl, requestedWidth, requestedHeight, scale, ScaledImageMode.FIT)

    private fun build(url: String, width: Int, height: Int, scale: Int, mode: ScaledImageMode): String {
        val factor = scale.coerceAtLeast(1)
        val parameters = buildList {
            if (width > 0) add("width=${width * factor}")
            if (height > 0) add("height=${height * factor}")
            add("scale=$factor")
            add("mode=${mode.parameterValue}")
        }
        val fragmentIndex = url.indexOf('#')
        val base = if (fragmentIndex >= 0) url.substring(0, fragmentIndex) else url
        val fragment = if (fragmentIndex >= 0) url.substring(fragmentIndex) else ""
        val separator = if (base.contains('?')) "&" else "?"
        return base + separator + parameters.joinToString("&") + fragment
    }
}
