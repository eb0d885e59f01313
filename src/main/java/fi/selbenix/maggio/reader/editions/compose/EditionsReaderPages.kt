/*
 * Draws an edition reader as a black full-screen box holding a lazily laid-out swiper of pages,
 * with a close button stacked on top. Swiper sends every gesture into the shared pages state,
 * which holds the zoom, pan, layout offset and per-item layout rectangles. On each measure pass,
 * the state's boundaries for the current constraints pick the visible item indices. Each of those
 * items is measured at its rect's exact size and placed shifted by the state's layout offset. The
 * spread composables render one page (cover, back) or two side-by-side pages and pass crossword
 * and link callbacks down to each page.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayout
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toIntSize
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel
import fi.selbenix.maggio.reader.editions.Page
import fi.selbenix.maggio.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.maggio.reader.editions.rendering.EditionsReaderImageProvider

@Composable
fun EditionsReaderPages(state: EditionsReaderPagesSate,
                        modifier: Modifier = Modifier,
                        gridButtonClicked: () -> Unit,
                        analyticsCollector: AnalyticsCollector,
                        onLinkClicked: (Link) -> Unit) {
    Box(modifier = modifier
        .background(Color.Black)
        .fillMaxSize()
    ) {
        // Box stacks children in order, so the swiper comes first and the button drawn after it
        // stays above the pages and gets taps in the top-right corner.
        Swiper(state, Modifier, analyticsCollector, onLinkClicked)
        GridButton(modifier = Modifier
            .size(50.dp)
            .align(Alignment.TopEnd), onClick = gridButtonClicked)
    }
}

@Composable
fun GridButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The 40% black background keeps the white Close icon readable over light page content.
    IconButton(onClick = onClick, modifier = modifier
        .background(color = Color.Black.copy(alpha = 0.4f))
        .size(50.dp)
    ) {
        Icon(Icons.Default.Close, null, tint = Color.White)
    }
}

@Composable
fun Swiper(state: EditionsReaderPagesSate,
           modifier: Modifier = Modifier,
           analyticsCollector: AnalyticsCollector,
           onLinkClicked: (Link) -> Unit) {
    // The provider bundles the state and callbacks, and LazyLayout reads it through the
    // itemProvider lambda.
    val provider = EditionsReaderPagesItemProvider(state, analyticsCollector, onLinkClicked)

    LazyLayout(
        itemProvider = { provider },
        modifier = modifier
            .pointerInput(Unit) {
                // Keyed on Unit, the gesture detector is not restarted on recomposition and keeps
                // calling the state it captured. Single taps do nothing here. When an interaction
                // ends, the state settles to a stable position based on the interaction type.
                detectZoomGesturesAndFling(
                    onZoom = { centroid, pan, zoom, _ -> state.onZoom(centroid, zoom, pan) },
                    onFling = { velocity -> state.onFling(velocity) },
                    onPan = { dragAmount -> state.onDrag(dragAmount) },
                    onTap = { },
                    onDoubleTap = { position -> state.onDoubleTap(position) },
                    onTouched = { state.onTouched() },
                    onInteractionFinished = { interactionType ->
                        state.moveToStablePosition(interactionType)
                    }
                )
            }
    ) { constraints ->

        val keys = provider.getItemsIndexesInRange(state.getBoundaries(constraints))
        // Each visible item is measured at exactly the size of its laid-out rect.
        val measuredItems = keys.associateWith { index ->
            val layoutAttributes = state.layoutInfo.value.attributes[index]
            // Equal min and max force the exact rect size, and toInt truncates, so a rect 412.7
            // wide is measured 412 px wide.
            val constraints = with(layoutAttributes.rect) {
                Constraints(
                    minWidth = width.toInt(),
                    maxWidth = width.toInt(),
                    minHeight = height.toInt(),
                    maxHeight = height.toInt(),
                )
            }
            // Measuring by index composes that item's content through the provider and returns its
            // placeables.
            measure(index = index, constraints = constraints)
        }

        // The layout always takes the full incoming max size, and the placement block reads
        // layoutInfo again when it runs.
        layout(
            width = constraints.maxWidth,
            height = constraints.maxHeight,
            placementBlock = {
                measuredItems.forEach { (index, placeables) ->
                    val layoutAttributes = state.layoutInfo.value.attributes[index]
                    placeItem(
                        state = state,
                        attributes = layoutAttributes,
                        placeables = placeables
                    )
                }
            })
    }
}

/**
 * Turns content coordinates into viewport coordinates. Each float is truncated separately, so
 * rect.left 1200 with offset.x 1080.5 gives x = 1200 - 1080 = 120. In right-to-left layouts
 * placeRelative mirrors x.
 */
private fun Placeable.PlacementScope.placeItem(state: EditionsReaderPagesSate,
                                               attributes: ItemLayoutAttributes,
                                               placeables: List<Placeable>) {
    val x = attributes.rect.left.toInt() - state.layoutOffset.x.toInt()
    val y = attributes.rect.top.toInt() - state.layoutOffset.y.toInt()
    // All placeables of one item share the same top-left origin.
    placeables.forEach { placeable ->
        placeable.placeRelative(
            x = x,
            y = y
        )
    }
}

@Composable
fun SpreadItem(spread: EditionsSpreadModel.Spread,
               imageProvider: EditionsReaderImageProvider,
               pageWidth: Float,
               pageSize: Size,
               didStartFillingCrossword: (Page) -> Unit,
               onLinkClicked: (Link) -> Unit) {
    // Both pages get weight 1, so they split the row width evenly; a 1000 px row gives each page
    // 500 px.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each callback captures its own page, so the caller learns whether the left or right page
        // started the crossword.
        PageItem(page = spread.left, imageProvider = imageProvider, scale = pageWidth, canvasSize = pageSize.toIntSize(), modifier = Modifier.weight(1f), didStartFillingCrossword = {
            didStartFillingCrossword(spread.left)
        }, onLinkClicked = onLinkClicked)
        PageItem(page = spread.right, imageProvider = imageProvider, scale = pageWidth, canvasSize = pageSize.toIntSize(),  modifier = Modifier.weight(1f), didStartFillingCrossword = {
            didStartFillingCrossword(spread.right)
        }, onLinkClicked = onLinkClicked)
    }
}

@Composable
fun CoverSpread(cover: EditionsSpreadModel.Cover,
                imageProvider: EditionsReaderImageProvider,
                pageWidth: Float,
                pageSize: Size,
                didStartFillingCrossword: (Page) -> Unit,
                onLinkClicked: (Link) -> Unit) {
    // With no weight modifier, the single cover page sizes itself within the item's constraints.
    PageItem(page = cover.page, imageProvider = imageProvider, scale = pageWidth, canvasSize = pageSize.toIntSize(), didStartFillingCrossword = {
        didStartFillingCrossword(cover.page)
    }, onLinkClicked = onLinkClicked)
}

@Composable
fun BackSpread(back: EditionsSpreadModel.Back,
               imageProvider: EditionsReaderImageProvider,
               pageWidth: Float,
               pageSize: Size,
               didStartFillingCrossword: (Page) -> Unit,
               onLinkClicked: (Link) -> Unit) {
    // The back page works the same way as the cover, reporting its own page to the crossword
    // callback.
    PageItem(page = back.page, imageProvider = imageProvider, scale = pageWidth, canvasSize = pageSize.toIntSize(), didStartFillingCrossword = {
        didStartFillingCrossword(back.page)
    }, onLinkClicked = onLinkClicked)
}
