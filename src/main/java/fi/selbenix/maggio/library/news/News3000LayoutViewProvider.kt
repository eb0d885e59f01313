/*
 * Builds Android views for a news feed from a precomputed layout and resolves taps on it.
 * updateWithLayoutOutput stores the layout, and every index-based lookup reads rows through
 * itemRows, so views, frames and taps share one indexing. viewAt builds an item from pooled views
 * by recursing through the positioned-item tree, and releaseView hands those subviews back to the
 * pool. Images come from Picasso's memory cache first, then the local news cache, then the largest
 * cached variant together with a Picasso network load, each step guarded by the view's cancel
 * token. Taps are checked against link spans in on-screen text first, then dispatched through the
 * tap targets of the layout tree.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.text.Layout
import android.text.SpannedString
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.children
import androidx.core.widget.NestedScrollView

import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

import fi.selbenix.common.Assertions
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.extensions.almostEquals
import fi.selbenix.common.extensions.isAlmostZero
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.EvaluationNamespaceArticleWrapper
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.LayoutOutput
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.PositionedItem
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TapAction
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.n3k.setOrigin
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import fi.selbenix.maggio.library.util.PicassoProvider

import java.net.URL

import kotlin.math.pow
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope

/**
 * articleTapHandler returns true when it has presented the article; urlTapHandler returns
 * NOT_HANDLED to let this class open the URL with an intent; with stickyOnly set, only the
 * layout's sticky item is exposed, as a single row holding one item.
 */
class News3000LayoutViewProvider(
    context: Context,
    private val imageURLMaker: News3000ImageURLMaker,
    private val feedStylingController: FeedStylingController,
    private val articleTapHandler: (ArticleWrapper) -> Boolean,
    private val urlTapHandler: (String) -> SelectionItemAction,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
    private val stickyOnly: Boolean = false,
    private val scope: CoroutineScope
) {
    /**
     * Nullable so that dispose can drop it; the paths that use context!! (building item and banner
     * views, opening URLs) throw once it is null, while the banner height listener skips its
     * update.
     */
    private var context: Context? = context
    private val savedArticles: SavedArticles = feedStylingController.driverFactory.savedArticles
    /**
     * Rounded-up display density, passed to the image URL maker so that requested images match the
     * screen's pixel density.
     */
    private val screenScale: Int = Helpers.getDisplayDpiScaleCeiled(context)
    /**
     * Every view placed in an item comes from this pool, and releaseView returns those views to
     * it, so a pooled view can carry settings from an earlier use.
     */
    private val viewPool: News3000ViewPool = News3000ViewPool(context)
    /**
     * Picasso and its memory cache are reached by subscribing to the provider's single, so every
     * image load below is asynchronous even when the bitmap is already cached.
     */
    private val picasso = Provider.picasso.single.map { obj: PicassoProvider -> obj.picasso }
    private val picassoLruCache = Provider.picasso.single.map { obj: PicassoProvider -> obj.cache }
    private val newsCache = Provider.newsCache.single
    /**
     * Two fallbacks used after a memory-cache miss: an exact lookup of the URL in the news cache
     * that does not wait, and a lookup of the largest cached image whose URL matches once query
     * parameters are ignored.
     */
    private val localAsyncImageProvider: LocalAsyncImageProvider = LocalAsyncImageProvider({ url: URL -> newsCacheImage(newsCache) { newsCache: NewsCache -> newsCache.imageWithoutWaiting(url) } },
        { url: URL -> newsCacheImage(newsCache) { newsCache: NewsCache -> newsCache.largestImageIgnoringQueryParameters(url) } }
    )
    /**
     * An empty layout, so lookups made before the first updateWithLayoutOutput find no items.
     */
    private var layoutOutput: LayoutOutput = LayoutOutput(emptySet(), null, emptyList(), null)

    /**
     * Rows of items addressed by NewsListIndex.row and .item; in sticky mode this is either one
     * row holding the sticky item or no rows at all when there is no sticky item.
     */
    private fun itemRows(): List<List<ListPositionedItem>> = if (stickyOnly) {
        layoutOutput.stickyItem?.let { listOf(listOf(it)) } ?: emptyList()
    } else {
        layoutOutput.positionedItems
    }

    /**
     * Converts the view's drawing rect into contentView coordinates, then into points, and then
     * shifts it down by the scroll offset so it can be compared with a tap point given in
     * whole-content layout coordinates. For example, a view 100 px below the visible top while the
     * list is scrolled by 300 px is tested as if it sat 400 px down.
     */
    private fun viewContains(view: View, contentView: ViewGroup, scrollView: NestedScrollView, point: LayoutPoint): Boolean {
        val rect = Rect()
        view.getDrawingRect(rect)
        contentView.offsetDescendantRectToMyCoords(view, rect)
        val layoutRect = LayoutRect(
            x = pxToPoints(rect.left),
            y = pxToPoints(rect.top),
            width = pxToPoints(rect.width()),
            height = pxToPoints(rect.height())
        )
        val adjustLayoutRect = layoutRect.moving(0.0, pxToPoints(scrollView.scrollY))
        return adjustLayoutRect.contains(point)
    }

    /**
     * Builds one rectangle for each text line that each clickable span covers, picks the rectangle
     * whose centre is nearest the tap, and returns that span only when the tap lies inside the
     * rectangle enlarged by 20% on every side.
     */
    private fun customClickableSpanInLocation(
        point: LayoutPoint,
        contentView: ViewGroup,
        scrollView: NestedScrollView,
        view: TextView
    ): CustomClickableSpan? {
        // The cast throws for other text types, so both callers check that the text is a
        // SpannedString first.
        val spannedString = view.text as SpannedString
        val customClickableSpans = spannedString.getSpans(0, view.text.length, CustomClickableSpan::class.java)
        val listToTap = mutableListOf<Pair<LayoutRect, CustomClickableSpan>>()
        for (span in customClickableSpans) {
            val substringStart: Int = spannedString.getSpanStart(span)
            val substringEnd: Int = spannedString.getSpanEnd(span)
            val rect = Rect()
            // Horizontal pixel offsets of the span's start and end inside the text layout; startX
            // applies to the first line and endX to the last line.
            val startX = view.layout.getPrimaryHorizontal(substringStart).toDouble()
            val endX = view.layout.getPrimaryHorizontal(substringEnd).toDouble()
            val firstLine = view.layout.getLineForOffset(substringStart)
            val lastLine = view.layout.getLineForOffset(substringEnd)
            // A one-line span runs from startX to endX; on a multi-line span the first line starts
            // at startX, the lines after it start at the left padding, middle lines run to the
            // right padding, and the last line ends at endX. Example: a one-line span from x 40 to
            // 90 with 8 px left padding, on a line whose bounds start at 0, gives left 48 and
            // right 98.
            for (i in firstLine..lastLine) {
                view.layout.getLineBounds(i, rect)
                val layoutLeftPadding = view.paddingLeft
                if (i == firstLine) {
                    rect.left += (layoutLeftPadding + startX).toInt()
                } else {
                    rect.left += layoutLeftPadding
                }
                if (firstLine == lastLine) {
                    rect.right = (rect.left + endX - startX).toInt()
                } else if (i != lastLine) {
                    rect.right = view.width - view.paddingRight
                } else {
                    rect.right = (rect.left + endX).toInt()
                }
                // Requires the label to be a descendant of contentView; Android throws
                // IllegalArgumentException otherwise.
                contentView.offsetDescendantRectToMyCoords(view, rect)
                val layoutRect = LayoutRect(
                    x = pxToPoints(rect.left),
                    y = pxToPoints(rect.top),
                    width = pxToPoints(rect.width()),
                    height = pxToPoints(rect.height())
                )
                val adjustLayoutRect = layoutRect.moving(0.0, pxToPoints(scrollView.scrollY))
                listToTap.add(Pair(adjustLayoutRect, span))
            }
        }
        // Distances run from each rectangle's midpoint, truncated to whole numbers, to the tap
        // point; the first rectangle always wins at first, and a later one replaces it only when
        // strictly closer, so ties keep the earlier span.
        var distance: Double
        var det: Pair<LayoutRect, CustomClickableSpan>? = null
        var smallestDistance = 0.0
        for (item: Pair<LayoutRect, CustomClickableSpan> in listToTap) {
            val middlePoint = Point(item.first.midX.toInt(), item.first.midY.toInt())
            distance = sqrt((middlePoint.x - point.x).toDouble().pow(2.0) + (middlePoint.y - point.y).toDouble().pow(2.0))
            if (det == null || smallestDistance > distance) {
                det = item
                smallestDistance = distance
            }
        }
        // No spans means no rectangles, so there is nothing to tap.
        if (det == null) return null
        // Accept taps slightly outside the span's own bounds
        val tapFrame = det.first
        // The rectangle grows by a fifth of its size on each side, so it is 140% as large overall:
        // a 100×20 rectangle at (10, 50) becomes 140×28 at (-10, 46).
        val extendedFrame = LayoutRect(
            tapFrame.x - tapFrame.width * 0.2,
            tapFrame.y - tapFrame.height * 0.2,
            tapFrame.width + tapFrame.width * 0.4,
            tapFrame.height + tapFrame.height * 0.4
        )
        return if (extendedFrame.contains(point)) {
            det.second
        } else {
            null
        }
    }

    /**
     * Returns the scroll background colour, in the current colour mode, of the item at the index;
     * it returns null when the item is not a Styling item or has no scroll background, and also
     * when execution continues past a failed lookup assertion.
     */
    fun scrollableBackground(index: NewsListIndex, newsViewController: News3000ListController): Int? {
        Assertions.assertMainThread()
        val item = itemRows().getOrNull(index.row)?.getOrNull(index.item)
        Assertions.assertTrue(item != null)
        if (item == null) {
            return null
        }
        return (item.positionedItem.displayItem as? DisplayItem.Styling)?.scrollBackground?.color(colorMode(context))
    }

    /**
     * Searches items in row order and returns the first frame whose subtree holds the anchor, in
     * the same coordinates as the top-level item frames.
     */
    private fun findPositionedItemFrame(markPositions: List<List<ListPositionedItem>>, position: String): LayoutRect? {
        for (item in markPositions.flatten()) {
            val rect = findPositionedItemFrame(item.positionedItem, position)
            if (rect != null) {
                return rect
            }
        }
        return null
    }

    /**
     * Only Styling nodes are matched or descended into, and an anchor matches when "#" plus the
     * node's anchor equals the position. A match deeper down gets each ancestor's origin added on
     * the way back up: an anchor at (20, 30) inside a parent whose origin is (0, 500) is returned
     * at (20, 530).
     */
    private fun findPositionedItemFrame(item: PositionedItem, position: String): LayoutRect? {
        (item.displayItem as? DisplayItem.Styling)?.let { styling: DisplayItem.Styling ->
            if ("#" + styling.anchor == position) {
                return item.frame
            }
            for (child in item.children) {
                findPositionedItemFrame(child, position)?.let { rect: LayoutRect ->
                    return LayoutRect(
                        x = item.frame.origin.x + rect.origin.x,
                        y = item.frame.origin.y + rect.origin.y,
                        width = rect.width,
                        height = rect.height
                    )
                }
            }
        }
        return null
    }

    /**
     * Moves each frame into global coordinates by adding the parent's global origin, then prunes
     * any subtree whose frame misses the point. A hit child with tap targets beats its parent, and
     * the last such child wins, because showItems adds children in order, so later children sit on
     * top. The top-level call starts from LayoutRect.zero.
     */
    private fun drillToTapTarget(item: PositionedItem, point: LayoutPoint, firstFrame: LayoutRect, indentLevel: Int = 0): DisplayItem? {
        val globalFrame = item.frame.moving(firstFrame.origin.x, firstFrame.origin.y)
        if (!globalFrame.contains(point)) {
            return null
        }
        val drilledItems = item.children.mapNotNull { drillToTapTarget(it, point, globalFrame, indentLevel + 1) }
        drilledItems.lastOrNull { it.tapTargets.isNotEmpty() }?.let {
            return it
        }
        if (item.displayItem.tapTargets.isNotEmpty()) {
            return item.displayItem
        }
        return null
    }

    /**
     * Depth-first search of the view tree for a TextView with spanned text that contains the point
     * and has a span near it. ViewGroup.children is a lazy sequence, so the search stops at the
     * first hit in child order.
     */
    private fun drillToTapTargetLabel(view: View, point: LayoutPoint, contentView: ViewGroup, scrollView: NestedScrollView): View? {
        if (view is TextView) {
            if ((view.text is SpannedString) && viewContains(view, contentView, scrollView, point)) {
                customClickableSpanInLocation(point, contentView, scrollView, view)?.let {
                    return view
                }
            }
        }
        if (view !is ViewGroup) {
            return null
        }
        return view.children.mapNotNull { drillToTapTargetLabel(it, point, contentView, scrollView) }.firstOrNull()
    }

    /**
     * Clipping is turned off so that children and their elevation shadows can draw beyond the
     * item's bounds.
     */
    private fun makeView(item: ListPositionedItem): NewsItemView {
        val view = NewsItemView(context!!)
        view.clipChildren = false
        view.clipToOutline =  false
        view.clipToPadding =  false
        showItem(item.positionedItem, view)
        return view
    }

    /**
     * Builds the item's styled background and then places the externally provided ad view inside
     * it.
     */
    private fun makeBannerAdView(index: NewsListIndex, listPositionedItem: ListPositionedItem.BannerAd): NewsItemView {
        val bannerAd = listPositionedItem.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
        val itemView = NewsItemView(context!!)
        showItem(listPositionedItem.positionedItem, itemView)
        val providedView = bannerAdViewProvider?.bannerViewForBanner(bannerAd)
        if (providedView != null) {
            // A view can have only one parent, and addView throws if it is still attached
            // elsewhere, so it is detached first.
            if (providedView.parent != null) {
                (providedView.parent as ViewGroup).removeView(providedView)
            }
            val insets = (listPositionedItem.positionedItem.displayItem as? DisplayItem.Styling)?.padding
            // Reports the ad's height in dp to the styling controller, adding the padding's total
            // height once the ad is taller than 1 px. For example, 500 px at a density scale of 2
            // gives 250 dp, plus 16 dp of padding, for 266 dp.
            providedView.setHeightChangeListener { height: Int ->
                val adDiff = if (height > 1 && insets != null) insets.height else 0.0
                context?.let {
                    feedStylingController.changeItemHeight(index, Helpers.convertPixelsToDp(it, height) + adDiff)
                }
            }
            // Places the ad at the top inset, so it sits inside the item's padding.
            val top = insets?.top ?: 0.0
            itemView.addView(providedView)
            providedView.setOrigin(LayoutRect.point(0.0, top))
        }
        return itemView
    }

    /**
     * Only a Styling node can be the root of an item; any other node type throws. The item view
     * takes the item's frame so it is positioned in the list, while the content layout gets the
     * same size at origin zero inside it, and child frames are then laid out relative to that
     * content layout.
     */
    private fun showItem(item: PositionedItem, itemView: NewsItemView) {
        val mode = colorMode(context)
        when (val displayItem = item.displayItem) {
            is DisplayItem.Text, is DisplayItem.Image, is DisplayItem.Rectangle, is DisplayItem.Spacer -> {
                throw IllegalStateException("Unexpected top-level display item in $item")
            }
            is DisplayItem.Styling -> {
                val contentLayout = viewPool.dequeueView()
                contentLayout.clipChildren = false
                contentLayout.clipToOutline =  false
                contentLayout.clipToPadding =  false
                itemView.addView(contentLayout)
                itemView.setFrame(item.frame)
                contentLayout.setFrame(item.frame)
                contentLayout.setOrigin(LayoutPoint.zero)
                contentLayout.setBackgroundColor(displayItem.backgroundColor.color(mode))
                showItems(item.children, contentLayout, contentLayout, mode)
            }
        }
    }

    /**
     * Recursively adds a view for each node to parent, using each node's frame relative to that
     * parent; rootLayout is passed down unchanged. The lint suppression covers the integer
     * constants passed to the text-layout setters.
     */
    @SuppressLint("WrongConstant")
    private fun showItems(items: List<PositionedItem>, parent: FrameLayout, rootLayout: FrameLayout, mode: ColorMode) {
        for (item2 in items) {
            when (val displayItem = item2.displayItem) {
                is DisplayItem.Text -> {
                    // The wrapper takes the node's frame, and the label inside it fills the
                    // wrapper minus the node's padding, in the wrapper's local coordinates.
                    val labelWrapper = viewPool.dequeueLabelWrapper()
                    labelWrapper.clipChildren = false
                    labelWrapper.clipToOutline =  false
                    labelWrapper.clipToPadding =  false
                    parent.addView(labelWrapper)
                    labelWrapper.setFrame(item2.frame)
                    val labelFrame = LayoutRect(0.0, 0.0, item2.frame.width, item2.frame.height)
                    val label = labelWrapper.label
                    // Every text property is set each time because the label is pooled and may
                    // still hold settings from an earlier item.
                    label.setLineSpacing(displayItem.lineSpacing.toFloat(), displayItem.lineHeightMultiplier.toFloat())
                    label.letterSpacing = displayItem.letterSpacing.toFloat()
                    label.includeFontPadding = true
                    label.maxLines = Int.MAX_VALUE
                    label.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                    label.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_LTR)
                    label.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                    label.justificationMode = Layout.JUSTIFICATION_MODE_NONE
                    // isFallbackLineSpacing is only available from API 28, so older versions keep
                    // their default.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        label.isFallbackLineSpacing = false
                    }
                    label.text = displayItem.spannableString
                    label.setFrame(labelFrame.inset(displayItem.padding))
                    labelWrapper.setFrame(item2.frame)
                    labelWrapper.setBackgroundColor(displayItem.backgroundColor.color(mode))
                }
                is DisplayItem.Image -> {
                    // The pooled image view carries a cancel token; the two checks below only log
                    // leftover state from an earlier use.
                    val imageView = viewPool.dequeueImageView()
                    val cancelToken = imageView.cancelToken
                    if (imageView.imageView.drawable != null) {
                        Log.debug("Image in image view is not null")
                    }
                    if (cancelToken.isCancelled) {
                        Log.debug("Image loading has been cancelled for this image")
                    }
                    parent.addView(imageView)
                    imageView.setFrame(item2.frame)
                    imageView.setCardBackgroundColor(displayItem.backgroundColor.color(mode))
                    imageView.elevation = 0F
                    when (displayItem.mode) {
                        ImageNode.Mode.FIT -> imageView.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        ImageNode.Mode.FILL -> imageView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                    when (displayItem.imageCrop) {
                        ImageNode.Crop.NONE -> imageView.radius = 0F
                        // A circular crop uses a corner radius of half the frame width converted
                        // to pixels, which is only a full circle when the frame is square.
                        ImageNode.Crop.CIRCLE -> imageView.radius = (dpToPixels(item2.frame.width) / 2.0).toFloat()
                    }
                    // When the token is cancelled, any Picasso request still targeting this
                    // ImageView is cancelled too.
                    cancelToken.whenCancelled {
                        picasso.subscribeBy { picasso: Picasso -> picasso.cancelRequest(imageView.imageView) }
                    }
                    when (val content = displayItem.content) {
                        is DisplayItem.Image.ImageContent.URL -> {
                            // When no URL can be made for the node, nothing is loaded into the
                            // view.
                            imageURLMaker.layoutUrl(displayItem, screenScale, displayItem.mode.scaledImageMode)?.let { url ->
                                picassoLruCache.subscribeBy { cache: LruCache ->
                                    // Check Picasso's memory cache before loading from the local cache or network
                                    val cacheBitmap = cache[url.toString() + "\n"] ?: cache[url.toString()]
                                    // A memory-cache hit is set straight away, with no cancel
                                    // check and no further loading.
                                    if (cacheBitmap != null) {
                                        imageView.imageView.setImageBitmap(cacheBitmap)
                                    } else {
                                        // An exact local-cache hit is shown and loading stops
                                        // there; otherwise, while the token is still live, both
                                        // the largest cached variant and a Picasso load are
                                        // started, so a cached image can be shown before the
                                        // network image arrives.
                                        localAsyncImageProvider.existingImage(url).subscribeBy { optionalBitmap ->
                                            val (bitmap) = optionalBitmap
                                            if (bitmap != null && !cancelToken.isCancelled) {
                                                imageView.imageView.setImageBitmap(bitmap)
                                            } else if (!cancelToken.isCancelled) {
                                                localAsyncImageProvider.largestImageIgnoringQueryParameters(url).subscribeBy { optional ->
                                                    val (bitmapBiggest) = optional
                                                    if (bitmapBiggest != null && !cancelToken.isCancelled) {
                                                        imageView.imageView.setImageBitmap(bitmapBiggest)
                                                        // When the cached variant's aspect ratio differs
                                                        // from the view's, it is cropped to fill. For
                                                        // example, an 800×600 bitmap (1.33) in a 300×300
                                                        // view (1.0) switches to CENTER_CROP.
                                                        if (!almostEquals(bitmapBiggest.width.toDouble() / bitmapBiggest.height,
                                                                imageView.imageView.width.toDouble() / imageView.imageView.height)
                                                        ) {
                                                            imageView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                                                        }
                                                    }
                                                }
                                                picasso.subscribeBy { picasso: Picasso ->
                                                    if (!cancelToken.isCancelled) {
                                                        // RGB_565 uses two bytes per pixel and has no alpha,
                                                        // and the cancel token is used as the request's
                                                        // Picasso tag.
                                                        picasso
                                                            .load(url.toString())
                                                            .config(Bitmap.Config.RGB_565)
                                                            .priority(Picasso.Priority.HIGH)
                                                            .tag(cancelToken)
                                                            .noFade()
                                                            .into(imageView.imageView, object : Callback {
                                                                override fun onSuccess() {
                                                                }

                                                                // Load errors are only reported while the token is
                                                                // still live, so failures after cancellation are
                                                                // ignored.
                                                                override fun onError(e: Exception?) {
                                                                    if (!cancelToken.isCancelled) {
                                                                        Assertions.fail(e)
                                                                    }
                                                                }
                                                            })
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        is DisplayItem.Image.ImageContent.Image -> {
                            // Drawable content is shown directly, with no loading or cancellation.
                            imageView.imageView.setImageDrawable(content.image)
                        }
                    }
                }
                is DisplayItem.Rectangle -> {
                    // The rectangle becomes either a pooled gradient view or a plain pooled view
                    // filled with its colour, and is framed after it is added.
                    val layer: FrameLayout
                    when (val background = displayItem.background) {
                        is DisplayItem.Rectangle.Background.Gradient -> {
                            val gradientView = viewPool.dequeueGradientView()
                            layer = gradientView
                            val gradient = background.gradient
                            gradientView.setGradient(
                                gradient.startPoint,
                                gradient.endPoint,
                                gradient.type,
                                gradient.colors,
                                gradient.locations,
                                mode
                            )
                        }
                        is DisplayItem.Rectangle.Background.Color -> {
                            layer = viewPool.dequeueView()
                            layer.setBackgroundColor(background.color.color(mode))
                        }
                    }
                    parent.addView(layer)
                    layer.setFrame(item2.frame)
                }
                is DisplayItem.Styling -> {
                    // Nested Styling nodes become card views. Every property below is set on both
                    // branches because the view is pooled.
                    val styleView = viewPool.dequeueStyleView()
                    styleView.setFrame(item2.frame)
                    styleView.setCardBackgroundColor(displayItem.backgroundColor.color(mode))
                    // A border is applied only when both a colour and a width are present; the
                    // width is converted from dp to pixels.
                    displayItem.borderColor?.let { borderColor ->
                        displayItem.borderWidth?.toDouble()?.let { borderWidth ->
                            styleView.borderColor = borderColor.color(mode)
                            val width = dpToPixels(borderWidth.toFloat()).toFloat()
                            styleView.borderWidth = width
                        }
                    }
                    // A non-zero corner radius clips children to the rounded outline; a zero
                    // radius turns clipping off so children can extend past the card.
                    if (isAlmostZero(displayItem.cornerRadius)) {
                        styleView.radius = 0f
                        styleView.clipChildren = false
                        styleView.clipToOutline = false
                        styleView.clipToPadding = false
                    } else {
                        styleView.setRadius(dpToPixels(displayItem.cornerRadius).toFloat())
                        styleView.clipChildren = true
                        styleView.clipToOutline = true
                        styleView.clipToPadding = true
                    }
                    // The shadow radius becomes the card's elevation in pixels; without a shadow,
                    // elevation is reset to 0.
                    displayItem.shadow?.let {
                        styleView.elevation = dpToPixels(it.radius).toFloat()
                    } ?: run {
                        styleView.elevation = 0f
                    }
                    parent.addView(styleView)
                    // Children are laid out inside the card, so their frames are relative to it.
                    showItems(item2.children, styleView, rootLayout, mode)
                }
                is DisplayItem.Spacer -> {
                }
            }
        }
    }

    /**
     * Returns one frame per item, in the same row-and-item shape that viewAt indexes.
     */
    fun itemFrames(newsViewController: News3000ListController): List<List<LayoutRect>> {
        return itemRows().map { row -> row.map { it.positionedItem.frame } }
    }

    /**
     * Only stores the layout; views already built keep their content until they are requested
     * again through viewAt.
     */
    fun updateWithLayoutOutput(layoutOutput: LayoutOutput) {
        this.layoutOutput = layoutOutput
    }

    fun viewDidAppear() {
    }

    /**
     * Banner-ad items get the ad view, and other items get a plain item view; an index with no
     * item fails the assertion and, if execution continues, yields null.
     */
    fun viewAt(index: NewsListIndex, newsViewController: News3000ListController): NewsItemView? {
        Assertions.assertMainThread()
        val positionedItem = itemRows().getOrNull(index.row)?.getOrNull(index.item)
        Assertions.assertTrue(positionedItem != null)
        return if (positionedItem is ListPositionedItem.BannerAd) {
            makeBannerAdView(index, positionedItem)
        } else if (positionedItem != null) {
            makeView(positionedItem)
        } else {
            null
        }
    }

    fun viewDidDisappear() {
    }

    /**
     * Returns each top-level subview's hierarchy to the pool. The children are copied to a list
     * first so the loop does not depend on the live child sequence, and a view that is still
     * attached is only logged, not skipped.
     */
    fun releaseView(view: NewsItemView, newsViewController: News3000ListController) {
        if (view.parent != null) {
            Log.error("view hast to be detached from its parent before releasing it")
        }
        for (subview in view.children.toList()) {
            viewPool.returnViewHierarchy(subview)
        }
    }

    /**
     * The point is in whole-content layout coordinates. Link spans in text are tried first; after
     * that, the first top-level item whose frame contains the point is drilled to its topmost tap
     * target, and every target is processed. The result is the last one assigned, except that an
     * anchor only sets NAVIGATION_HANDLED while nothing else has been set; for example, an anchor
     * followed by a handled URL gives that URL's result.
     */
    fun didSelectItem(point: LayoutPoint, newsViewController: News3000ListController): SelectionItemAction {
        Assertions.assertMainThread()
        // The controller's view must exist, or view!! throws; when no scroll view is found, text
        // links are skipped.
        val controller = newsViewController.view!!.findViewById<NestedScrollView>(R.id.m_n3k_content_scroll_view)
        if (controller != null) {
            (newsViewController.view as? ViewGroup)?.let { contentView: ViewGroup ->
                drillToTapTargetLabel(newsViewController.view!!, point, contentView, controller)?.let { view ->
                    (view as? TextView)?.let { textView: TextView ->
                        if (textView.text is SpannedString) {
                            val clickableSpan = customClickableSpanInLocation(point, contentView, controller, textView)
                            if (clickableSpan != null) {
                                Log.info("found url, yay! ${clickableSpan.url}")
                                val urlTapResult = urlTapHandler(clickableSpan.url)
                                if (urlTapResult != SelectionItemAction.NOT_HANDLED) {
                                    return urlTapResult
                                }
                                // A link the URL handler did not take is opened with an intent and
                                // counts as presented.
                                CommonIntentLauncher.openUrl(clickableSpan.url, context!!)
                                return SelectionItemAction.PRESENTED
                            }
                        }
                    }
                }
            }
        }
        // Top-level frames are compared with the point directly, since they share its coordinate
        // space.
        val item = itemRows().flatten().firstOrNull { it.positionedItem.frame.contains(point) } ?: return SelectionItemAction.NOT_HANDLED
        val tapItem = drillToTapTarget(item.positionedItem, point, LayoutRect.zero, 0) ?: return SelectionItemAction.NOT_HANDLED
        var output = SelectionItemAction.NOT_HANDLED
        for (tap: Any in tapItem.tapTargets) {
            // A String target is an anchor on this page when it starts with "#" (anchors are
            // matched as "#" plus the anchor), otherwise a URL.
            val navigationPosition = (tap as? String)?.takeIf { it.startsWith("#") }
            if (navigationPosition != null) {
                findPositionedItemFrame(itemRows(), navigationPosition)?.let { rect: LayoutRect ->
                    val dx = dpToPixels(rect.x).toInt()
                    val dy = dpToPixels(rect.y).toInt()
                    controller.smoothScrollBy(dx - controller.scrollX, dy - controller.scrollY)
                    if (output == SelectionItemAction.NOT_HANDLED) {
                        output = SelectionItemAction.NAVIGATION_HANDLED
                    }
                }
                continue
            }
            val url = tap as? String
            if (url != null) {
                // As with links in text, the URL handler gets the first chance; a URL it doesn't
                // handle is opened with an intent.
                val urlTapResult = urlTapHandler(url)
                if (urlTapResult != SelectionItemAction.NOT_HANDLED) {
                    output = urlTapResult
                } else {
                    CommonIntentLauncher.openUrl(url, context!!)
                    output = SelectionItemAction.PRESENTED
                }
                continue
            }
            // Saving or unsaving an article counts as an interaction, not a presentation.
            val toggle = tap as? SavedArticles.Toggle
            if (toggle != null) {
                savedArticles.toggleSaved(toggle)
                output = SelectionItemAction.INTERACTION_HANDLED
                continue
            }
            val article = tap as? EvaluationNamespaceArticleWrapper
            // When the article handler declines, this target leaves the result unchanged, because
            // an article wrapper is not a TapAction.
            if (article != null && articleTapHandler(article.article)) {
                output = SelectionItemAction.PRESENTED
                continue
            }
            val action = tap as? TapAction
            if (action != null) {
                action.closure()
                output = SelectionItemAction.INTERACTION_HANDLED
                continue
            }
        }
        return output
    }

    /**
     * After this call, the paths that need context!! (building views and opening URLs) throw, so
     * they must not be called again.
     */
    fun dispose() {
        this.context = null
    }
}
