package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.DisplayGradientType
import fi.selbenix.maggio.library.n3k.LayoutPoint
import kotlin.math.hypot

/**
 * Reuses the views that show the n3k news front's items: containers, text labels, images,
 * gradients and styled (rounded, bordered) boxes. A view given back with [returnViewHierarchy]
 * (with everything inside it) is detached and reset, and comes out again from the dequeue call of
 * its kind.
 */
class News3000ViewPool(private val context: Context) {
    private val views = ArrayDeque<FrameLayout>()
    private val labelWrappers = ArrayDeque<LabelWrapper>()
    private val imageViews = ArrayDeque<News3000ImageView>()
    private val gradientViews = ArrayDeque<GradientView>()
    private val styleViews = ArrayDeque<PlainCardView>()

    fun dequeueView(): FrameLayout = views.removeLastOrNull() ?: FrameLayout(context)

    fun dequeueLabelWrapper(): LabelWrapper = labelWrappers.removeLastOrNull() ?: LabelWrapper(context)

    fun dequeueImageView(): News3000ImageView = imageViews.removeLastOrNull() ?: News3000ImageView(context)

    fun dequeueGradientView(): GradientView = gradientViews.removeLastOrNull() ?: GradientView(context)

    fun dequeueStyleView(): PlainCardView = styleViews.removeLastOrNull() ?: PlainCardView(context).apply {
        cardElevation = 0f
        useCompatPadding = false
        preventCornerOverlap = false
        setContentPadding(0, 0, 0, 0)
    }

    /** Takes back [view] and the pooled views inside it. Views the pool didn't make are only detached. */
    fun returnViewHierarchy(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        view.setOnClickListener(null)
        // Setting a click listener, even none, makes a view clickable: a clickable item view would take the
        // list's taps (the content view's gesture detector finds the item under a tap).
        view.isClickable = false
        view.elevation = 0f
        when (view) {
            is LabelWrapper -> {
                view.label.text = null
                labelWrappers.addLast(view)
            }
            is News3000ImageView -> {
                view.cancelToken.cancel()
                view.cancelToken = CancelToken()
                view.imageView.setImageDrawable(null)
                imageViews.addLast(view)
            }
            is GradientView -> gradientViews.addLast(view)
            is PlainCardView -> {
                returnChildren(view)
                view.borderColor = null
                view.borderWidth = null
                styleViews.addLast(view)
            }
            is NewsItemView -> returnChildren(view)
            is FrameLayout -> {
                if (view.javaClass == FrameLayout::class.java) {
                    returnChildren(view)
                    view.background = null
                    views.addLast(view)
                }
            }
        }
    }

    private fun returnChildren(group: ViewGroup) {
        for (index in group.childCount - 1 downTo 0) {
            returnViewHierarchy(group.getChildAt(index))
        }
    }
}

/** A text label of an n3k item, inset in its frame by the item's padding. */
class LabelWrapper(context: Context) : FrameLayout(context) {
    val label: TextView = TextView(context).also { addView(it) }
}

/**
 * Stops the work started for a pooled view (an image request) once the view is given back:
 * [whenCancelled] blocks run on [cancel], or at once when already cancelled.
 */
class CancelToken {
    private val blocks = mutableListOf<() -> Unit>()

    var isCancelled: Boolean = false
        private set

    fun whenCancelled(block: () -> Unit) {
        if (isCancelled) block() else blocks.add(block)
    }

    fun cancel() {
        if (isCancelled) return
        isCancelled = true
        blocks.forEach { it() }
        blocks.clear()
    }
}

/** An image of an n3k item, in a card that can round (or make a circle of) its corners. */
class News3000ImageView(context: Context) : CardView(context) {
    val imageView: ImageView = ImageView(context)
    var cancelToken: CancelToken = CancelToken()

    init {
        cardElevation = 0f
        useCompatPadding = false
        preventCornerOverlap = false
        setContentPadding(0, 0, 0, 0)
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}

/**
 * A rectangle filled with a linear or radial gradient. Its start and end points are unit points
 * of the view ((0, 0) top left, (1, 1) bottom right); a radial gradient spreads from the start
 * point to the end point.
 */
class GradientView(context: Context) : FrameLayout(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var startPoint = LayoutPoint.zero
    private var endPoint = LayoutPoint(0.0, 1.0)
    private var type = DisplayGradientType.LINEAR
    private var colors = IntArray(0)
    private var positions: FloatArray? = null

    init {
        setWillNotDraw(false)
    }

    fun setGradient(
        startPoint: LayoutPoint,
        endPoint: LayoutPoint,
        type: DisplayGradientType,
        colors: List<DisplayColorVariants>,
        locations: List<Double>,
        mode: ColorMode,
    ) {
        this.startPoint = startPoint
        this.endPoint = endPoint
        this.type = type
        this.colors = colors.map { it.color(mode) }.toIntArray()
        this.positions = locations.takeIf { it.size == colors.size }?.map { it.toFloat() }?.toFloatArray()
        paint.shader = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (colors.size < 2 || width == 0 || height == 0) return
        if (paint.shader == null) paint.shader = shader()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        paint.shader = null
    }

    private fun shader(): Shader {
        val x0 = (startPoint.x * width).toFloat()
        val y0 = (startPoint.y * height).toFloat()
        val x1 = (endPoint.x * width).toFloat()
        val y1 = (endPoint.y * height).toFloat()
        return when (type) {
            DisplayGradientType.LINEAR -> LinearGradient(x0, y0, x1, y1, colors, positions, Shader.TileMode.CLAMP)
            DisplayGradientType.RADIAL -> RadialGradient(
                x0, y0, hypot(x1 - x0, y1 - y0).coerceAtLeast(1f), colors, positions, Shader.TileMode.CLAMP,
            )
        }
    }
}
