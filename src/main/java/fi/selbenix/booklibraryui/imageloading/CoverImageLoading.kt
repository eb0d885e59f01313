package fi.selbenix.booklibraryui.imageloading

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import fi.selbenix.common.IntSize
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.rxjava.Single
import java.net.URL

/** Loads covers and images into views with Picasso, scaled to the size they are shown in. */
class CoverImageLoading(private val picasso: Picasso) {

    /** Loads the cover at [url] into [imageView] at [width] × [height]; without a url, shows [fallbackDrawable]. */
    fun loadCover(url: URL?, imageView: ImageView, width: Int, height: Int, fallbackDrawable: Drawable? = null) {
        picasso.cancelRequest(imageView)
        if (url == null) {
            imageView.setImageDrawable(fallbackDrawable)
            return
        }
        val request = picasso.load(url.toString())
        if (width > 0 && height > 0) {
            request.resize(width, height).centerInside()
        }
        if (fallbackDrawable != null) {
            request.placeholder(fallbackDrawable).error(fallbackDrawable)
        }
        request.into(imageView)
    }

    /** Loads the cover at [url] blurred, as a background of [view] at [width] × [height]. */
    fun loadBlurredCover(context: Context?, url: URL?, view: ImageView, width: Int, height: Int) {
        picasso.cancelRequest(view)
        if (url == null) {
            view.setImageDrawable(null)
            return
        }
        val request = picasso.load(url.toString()).transform(BlurTransformation)
        if (width > 0 && height > 0) {
            request.resize(width, height).centerCrop()
        }
        request.into(view)
    }

    /** Loads the image at [url] into [view], [width] wide. */
    fun loadImage(url: String?, width: Int, view: ImageView) {
        picasso.cancelRequest(view)
        if (url.isNullOrBlank()) {
            view.setImageDrawable(null)
            return
        }
        val request = picasso.load(url)
        if (width > 0) {
            request.resize(width, 0)
        }
        request.into(view)
    }

    /** Blurs by scaling the bitmap down to a few pixels and back up with filtering. */
    private object BlurTransformation : Transformation {
        private const val FACTOR = 16

        override fun transform(source: Bitmap): Bitmap {
            val small = Bitmap.createScaledBitmap(source, maxOf(1, source.width / FACTOR), maxOf(1, source.height / FACTOR), true)
            val blurred = Bitmap.createScaledBitmap(small, source.width, source.height, true)
            if (small != blurred) {
                small.recycle()
            }
            if (blurred != source) {
                source.recycle()
            }
            return blurred
        }

        override fun key(): String = "blur$FACTOR"
    }

    companion object {
        /** The size of a cover of [width] × [height] fitted into a square of [size] (a square of [size] when unknown). */
        fun coverDimensions(size: Int, width: Int, height: Int): IntSize =
            when {
                width <= 0 || height <= 0 -> IntSize(size, size)
                width >= height -> IntSize(size, (height.toLong() * size / width).toInt())
                else -> IntSize((width.toLong() * size / height).toInt(), size)
            }
    }
}

/** Makes the Picasso instance that loads the library's covers (on the main thread, where Picasso must be built). */
fun createPicasso(context: Context, networkStateProvider: NetworkStateProvider): Single<Picasso> =
    Single.fromCallable {
        Picasso.Builder(context.applicationContext)
            .defaultBitmapConfig(Bitmap.Config.RGB_565)
            .build()
    }

