package fi.selbenix.maggio.reader.editions

import java.util.UUID

/**
 * What the reader's swiper shows at one position: the cover and the back page alone, the pages in
 * between two by two, and ads between spreads.
 */
sealed class EditionsSpreadModel {
    abstract val id: UUID

    /** True when no dynamic ad may follow this spread. */
    open val noAdsAfter: Boolean get() = false

    val isAd: Boolean get() = this is Ad

    /** The pages shown at this position, left to right. */
    abstract val pages: List<Page>

    class Ad(val ad: EditionsAd, override val id: UUID = UUID.randomUUID()) : EditionsSpreadModel() {
        override val pages: List<Page> get() = emptyList()
        override val noAdsAfter: Boolean get() = true
    }

    data class Spread(val left: Page, val right: Page) : EditionsSpreadModel() {
        override val id: UUID get() = left.id
        override val pages: List<Page> get() = listOf(left, right)
    }

    data class Cover(val page: Page) : EditionsSpreadModel() {
        override val id: UUID get() = page.id
        override val pages: List<Page> get() = listOf(page)
    }

    data class Back(val page: Page) : EditionsSpreadModel() {
        override val id: UUID get() = page.id
        override val pages: List<Page> get() = listOf(page)
        override val noAdsAfter: Boolean get() = true
    }

    companion object {
        /**
         * Lays out an issue's pages: the first page is the cover, and with an even page count the
         * last one is the back page; the pages between them are paired into spreads.
         */
        fun layOut(pages: List<Page>): List<EditionsSpreadModel> {
            if (pages.isEmpty()) return emptyList()
            val spreads = mutableListOf<EditionsSpreadModel>(Cover(pages.first()))
            if (pages.size == 1) return spreads
            val hasBack = pages.size % 2 == 0
            val middle = pages.subList(1, if (hasBack) pages.size - 1 else pages.size)
            middle.chunked(2).forEach { (left, right) -> spreads.add(Spread(left, right)) }
            if (hasBack) spreads.add(Back(pages.last()))
            return spreads
        }
    }
}
