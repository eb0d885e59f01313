/*
 * Supplies a lazy layout with one composable per edition spread, picked by the spread model's kind
 * and sized from the layout info held in the pages state. Keys, indexes, content types and items
 * all read the same spreads list by position, so the layout attributes must line up with the
 * spreads index for index.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.toSize

import fi.selbenix.maggio.reader.editions.EditionsSpreadModel
import fi.selbenix.maggio.reader.editions.analytics.AnalyticsCollector

class EditionsReaderPagesItemProvider(
    private val state: EditionsReaderPagesSate,
    private val analyticsCollector: AnalyticsCollector,
    private val onLinkClicked: (Link) -> Unit,
) : LazyLayoutItemProvider {

    /**
     * Read once at construction, so later changes to state.numItems are not reflected in
     * itemCount.
     */
    override val itemCount = state.numItems

    @Composable
    override fun Item(index: Int, key: Any) {
        // The attribute list is indexed like spreads, so it needs an entry for every item index;
        // zoom is passed on as pageWidth.
        val zoom = state.layoutInfo.value.attributes[index].zoom
        val swiperSize = state.layoutInfo.value.swiperSize
        // Ad spreads get only the container size, while the other three kinds share the image
        // provider, the crossword analytics flag and the link callback.
        when (val model = state.spreads[index]) {
            is EditionsSpreadModel.Ad ->
                AdSpread(
                    adSpread = model,
                    containerSize = swiperSize
                )
            is EditionsSpreadModel.Back ->
                BackSpread(
                    model,
                    imageProvider = state.imageProvider,
                    pageWidth = zoom,
                    pageSize = swiperSize.toSize(),
                    didStartFillingCrossword = analyticsCollector.didStartFillingCrossword,
                    onLinkClicked = onLinkClicked
                )
            is EditionsSpreadModel.Spread ->
                SpreadItem(
                    model,
                    imageProvider = state.imageProvider,
                    pageWidth = zoom,
                    pageSize = swiperSize.toSize(),
                    didStartFillingCrossword = analyticsCollector.didStartFillingCrossword,
                    onLinkClicked = onLinkClicked
                )
            is EditionsSpreadModel.Cover ->
                CoverSpread(
                    model,
                    imageProvider = state.imageProvider,
                    pageWidth = zoom,
                    pageSize = swiperSize.toSize(),
                    didStartFillingCrossword = analyticsCollector.didStartFillingCrossword,
                    onLinkClicked = onLinkClicked
                )
        }
    }

    /**
     * Using the model's Java class as content type lets the layout reuse compositions only between
     * spreads of the same kind.
     */
    override fun getContentType(index: Int) = state.spreads[index]::class.java

    override fun getIndex(key: Any): Int {
        // Gives -1 when no spread has this id; if ids repeat, the first match wins.
        return state.spreads.indexOfFirst { it.id == key }
    }

    override fun getKey(index: Int) = state.spreads[index].id

    /**
     * Indexes come out ascending because attributes are walked from the start; an empty attribute
     * list yields an empty list.
     */
    fun getItemsIndexesInRange(rect: Rect): List<Int> = buildList {
        state.layoutInfo.value.attributes.forEachIndexed { index, attribute ->
            if (intersects(attribute.rect, rect)) add(index)
        }
    }
}
