/*
 * Draws one edition page as a composable: each global layout pass stores the page's root position
 * and size in a remembered PageItemImageState and bumps a counter that forces the Canvas to
 * redraw. drawPage then paints only the part of the page that lies inside the canvas, taking the
 * matching region of the page bitmap. A crossword overlay (when the page has a puzzle manager) and
 * a links overlay sit above the canvas, and one tap handler forwards each tap to both.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntSize
import fi.selbenix.maggio.reader.editions.Page
import fi.selbenix.maggio.reader.editions.rendering.EditionsReaderImageProvider
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

@Composable
internal fun PageItem(
    modifier: Modifier = Modifier,
    imageProvider: EditionsReaderImageProvider,
    page: Page,
    scale: Float,
    canvasSize: IntSize,
    didStartFillingCrossword: () -> Unit,
    onLinkClicked: (Link) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val densityDpi = LocalContext.current.resources.displayMetrics.densityDpi
    // The state is created once for this composition slot and is then updated in place by the
    // layout callbacks below.
    val pageItemData = rememberPageItemImageState(page, imageProvider, densityDpi, scope)
    val drawCountState = remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val safeContentInsets = WindowInsets.safeContent
    // The safe-content insets are converted to pixels here but are only used by drawPage's debug
    // outline.
    val safeContentInsetsRect = Rect(
        left = safeContentInsets.getLeft(density, layoutDirection).toFloat(),
        top = safeContentInsets.getTop(density).toFloat(),
        right = safeContentInsets.getRight(density, layoutDirection).toFloat(),
        bottom = safeContentInsets.getBottom(density).toFloat()
    )
    val mutableModifier = modifier
        .fillMaxSize()
        .onGloballyPositioned { coordinates ->
            with(pageItemData) {
                value.setPosition(coordinates.positionInRoot())
                value.setDrawSize(coordinates.size)
                // The draw lambda reads this counter, so incrementing it after storing the new
                // position and size invalidates the Canvas, and the next draw uses the updated
                // geometry.
                drawCountState.intValue++
            }
        }
    
    Box(modifier = mutableModifier) {
        val interactableModifier = Modifier.fillMaxSize().clipToBounds() 
        .onSizeChanged {
            pageItemData.value.setNewSize(it, scale)
        }
    
        val onDraw: DrawScope.() -> Unit = {
            drawPage(pageItemData.value, drawCountState.intValue, canvasSize, safeContentInsetsRect)
        }

        Canvas(modifier = interactableModifier, onDraw = onDraw)

        val puzzleManager = rememberPuzzleManager(
            page,
            didStartFillingCrossword,
        )
        if (puzzleManager != null) {
            CrosswordsOverlay(
                canvasSize = canvasSize,
                puzzleManager = puzzleManager
            )
        }

        val linksOverlayState = rememberLinksOverlayState(
            page,
            onLinkClicked = onLinkClicked
        )
        LinksOverlay(linksOverlayState)

        // Each tap goes to the puzzle manager when it exists and always to the links overlay, so
        // both receive the same offset.
        val handleTap = { offset: Offset ->
            puzzleManager?.handleTap(offset)
            linksOverlayState.handleTap(offset)
        }

        TapDetection(handleTap)
    }
}

/**
 * Works in two coordinate spaces: position is in root coordinates, while the rectangles passed to
 * the canvas are relative to the page's own top-left corner.
 */
internal fun DrawScope.drawPage(
    state: PageItemImageState,
    drawCount: @Suppress("UNUSED_PARAMETER") Int,
    canvasSize: IntSize,
    safeContentInsets: Rect,
    showDebugInfo: Boolean = false,
) {
    val canvas = drawContext.canvas.nativeCanvas
    val paint = state.paintContext.paint

    val left = state.position.x
    val top = state.position.y
    val right = state.position.x + state.drawSize.width
    val bottom = state.position.y + state.drawSize.height

    // Clamping calculations to the viewport
    val clippedLeft = 0f.coerceAtLeast(left)
    val clippedTop = 0f.coerceAtLeast(top)

    // Example: with position (-100, 50), a draw size of 800x1200 and a 600x1000 canvas, the
    // clipped edges are left 0, top 50, right 600 and bottom 1000.
    val clippedRight = canvasSize.width.toFloat().coerceAtMost(right)
    val clippedBottom = canvasSize.height.toFloat().coerceAtMost(bottom)

    // Adjusting the offsets to account for the position specified
    val clippedLeftWithOffset = clippedLeft - state.position.x
    // Continuing the example, the page-local clip becomes left 100, top 0, right 700 and bottom
    // 950.
    val clippedTopWithOffset = clippedTop - state.position.y
    val clippedRightWithOffset = clippedRight - state.position.x
    val clippedBottomWithOffset = clippedBottom - state.position.y

    val clipRect = Rect(
        left = clippedLeftWithOffset,
        top = clippedTopWithOffset,
        right = clippedRightWithOffset,
        bottom = clippedBottomWithOffset,
    )

    val bitmap = state.bitmap
    val drawSize = clipRect
    if (bitmap != null) {
        // Nothing is drawn when the visible part of the page is empty
        if (drawSize.left < drawSize.right && drawSize.top < drawSize.bottom) {
            val drawSrc = RectF(
                drawSize.left,
                drawSize.top,
                drawSize.right,
                drawSize.bottom,
            )

            // The source rectangle scales the clip by the bitmap-to-draw-size ratio, so a
            // 1600-wide bitmap shown 800 wide maps the local x range 100..700 to bitmap pixels
            // 200..1400.
            val srcRectDraw = android.graphics.Rect(
                (bitmap.width * clipRect.left / state.drawSize.width).roundToInt(),
                (bitmap.height * clipRect.top / state.drawSize.height).roundToInt(),
                (bitmap.width * clipRect.right / state.drawSize.width).roundToInt(),
                (bitmap.height * clipRect.bottom / state.drawSize.height).roundToInt(),
            )

            canvas.drawBitmap(bitmap, srcRectDraw, drawSrc, paint)

            if (showDebugInfo) {
                val textSize = 40f

                // This changes the shared paint from the state's paint context, so the new text
                // size stays in effect for later draws.
                paint.textSize = textSize

                canvas.drawText("$srcRectDraw - ${srcRectDraw.width()}x${srcRectDraw.height()}", drawSize.left + 20, drawSize.top + 20 + textSize, paint)
                canvas.drawText("$drawSrc - ${drawSrc.width()}x${drawSrc.height()}", drawSize.left + 20, drawSize.top + 20 + textSize * 2 + 10, paint)
            }
        }
    } else {
        // Until a bitmap is available, the visible area is filled with grey. Setting the colour
        // also persists on the shared paint.
        paint.color = 0xFF444444.toInt()
        canvas.drawRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom, paint)
    }

    if (showDebugInfo) {
        // The debug outline is inset by 20 pixels plus the safe-content insets on every side.
        canvas.drawRect(
            drawSize.left + 20f + safeContentInsets.left,
            drawSize.top + 20f + safeContentInsets.top,
            drawSize.right - 20f - safeContentInsets.right,
            drawSize.bottom - 20f - safeContentInsets.bottom,
            paint
        )
    }
}

@Composable
internal fun rememberPageItemImageState(
    page: Page,
    imageProvider: EditionsReaderImageProvider,
    densityDpi: Int,
    scope: CoroutineScope
) =
    remember {
        // remember has no keys here, so a later page, imageProvider or densityDpi value does not
        // replace the state that was created first.
        mutableStateOf(
            PageItemImageState(
                page,
                imageProvider,
                densityDpi,
                scope
            ),
            policy = structuralEqualityPolicy()
        )
    }
