package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import com.squareup.picasso.Picasso
import fi.selbenix.common.IntSize
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The shape (3:4, a portrait page) used for a cover whose size is not known.
 */
val minimumPlaceholderImageSize: IntSize = IntSize(3, 4)

/**
 * Cover and headline image loading for the library pages: sizes covers to the screen and shows a
 * plain placeholder of the cover's shape until the image arrives.
 */
object ImageLoading {

    /**
     * Tallest cover thumbnail, in dp, on a phone; larger screens scale it up.
     */
    private const val MAX_THUMBNAIL_HEIGHT_DP = 220
    private const val PLACEHOLDER_COLOR = 0xFFE0E0E0.toInt()

    @Volatile
    private var picasso: Picasso? = null

    private fun picasso(context: Context): Picasso =
        picasso ?: synchronized(this) {
            picasso ?: Picasso.Builder(context.applicationContext).build().also { picasso = it }
        }

    fun displaySize(context: Context): IntSize {
        val metrics = context.resources.displayMetrics
        return IntSize(metrics.widthPixels, metrics.heightPixels)
    }

    fun displaySizeDP(context: Context): IntSize {
        val metrics = context.resources.displayMetrics
        return IntSize(
            (metrics.widthPixels / metrics.density).roundToInt(),
            (metrics.heightPixels / metrics.density).roundToInt(),
        )
    }

    /**
     * The pixel size to show a cover of [imageSize] in: as tall as the thumbnail height allows,
     * never wider than half the screen, keeping the cover's shape. A size with a zero side
     * counts as [minimumPlaceholderImageSize].
     */
    fun maximumSizeForCoverThumbnail(context: Context, imageSize: IntSize): IntSize {
        val size = if (imageSize.width <= 0 || imageSize.height <= 0) minimumPlaceholderImageSize else imageSize
        val metrics = context.resources.displayMetrics
        val scale = max(1f, context.resources.configuration.smallestScreenWidthDp / 360f)
        val maxHeight = (MAX_THUMBNAIL_HEIGHT_DP * metrics.density * scale).roundToInt()
        val maxWidth = max(1, metrics.widthPixels / 2)
        var height = maxHeight
        var width = (height.toFloat() * size.width / size.height).roundToInt()
        if (width > maxWidth) {
            width = maxWidth
            height = (width.toFloat() * size.height / size.width).roundToInt()
        }
        return IntSize(max(1, width), max(1, height))
    }

    fun loadImageWithPlaceholders(resources: Resources, url: String?, size: IntSize, imageView: ImageView) {
        val placeholder = placeholder(size)
        if (url.isNullOrEmpty()) {
            imageView.setImageDrawable(placeholder)
            return
        }
        picasso(imageView.context)
            .load(url)
            .resize(size.width, size.height)
            .centerInside()
            .onlyScaleDown()
            .placeholder(placeholder)
            .error(placeholder(size))
            .into(imageView)
    }

    fun loadImageWithPlaceholders(url: String?, imageView: ImageView) {
        if (url.isNullOrEmpty()) {
            imageView.setImageDrawable(ColorDrawable(PLACEHOLDER_COLOR))
            return
        }
        picasso(imageView.context)
            .load(url)
            .placeholder(ColorDrawable(PLACEHOLDER_COLOR))
            .error(ColorDrawable(PLACEHOLDER_COLOR))
            .into(imageView)
    }

    private fun placeholder(size: IntSize): ColorDrawable =
        SizedColorDrawable(PLACEHOLDER_COLOR, size)

    /**
     * A plain colour that reports the cover's size, so the image view keeps the cover's shape
     * while loading.
     */
    private class SizedColorDrawable(color: Int, private val size: IntSize) : ColorDrawable(color) {
        override fun getIntrinsicWidth(): Int = size.width
        override fun getIntrinsicHeight(): Int = size.height
    }
}
