package fi.selbenix.booklibraryui

import android.view.View
import fi.selbenix.booklibraryui.adapters.BookListAdapter

/**
 * The width of the items of a book list shown in [view]. A horizontal list has items of the
 * fixed small width; a vertical list (a grid) fits as many columns of at least that width (and no
 * fewer than two) as the view is wide, and shares the width between them. The [Listener] hears
 * when the width changes with the view's size.
 */
class BookListItemWidthCalculator(
    private val view: View,
    val listType: BookListAdapter.ListType
) {
    interface Listener {
        fun onItemSizeChanged()
    }

    private val resources = view.resources
    private val baseWidth = resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_small)
    private val padding = resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_padding)
    private var listener: Listener? = null

    /** The width of an item and its padding on both sides: the widest a grid column may be. */
    val itemWidthWithPadding: Int
        get() = baseWidth + 2 * padding

    var itemWidth: Int = computeItemWidth(view.width)
        private set

    private val layoutChangeListener = View.OnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
        if (right - left != oldRight - oldLeft) {
            val width = computeItemWidth(right - left)
            if (width != itemWidth) {
                itemWidth = width
                listener?.onItemSizeChanged()
            }
        }
    }

    init {
        view.addOnLayoutChangeListener(layoutChangeListener)
    }

    private fun computeItemWidth(viewWidth: Int): Int {
        if (listType == BookListAdapter.ListType.HORIZONTAL || viewWidth <= 0) {
            return baseWidth
        }
        val columns = maxOf(2, viewWidth / itemWidthWithPadding)
        return viewWidth / columns - 2 * padding
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun onDestroy() {
        listener = null
        view.removeOnLayoutChangeListener(layoutChangeListener)
    }
}
