/*
 * Shows a titled grid of editorial picks. onFinishInflate looks up the title and grid children,
 * and setEditorialPickGroup fills the grid with one inflated tile per pick. Every measure pass
 * recomputes the column and row counts from the offered width, and tapping a tile passes its pick
 * to clickItemListener. The lookup must happen before setEditorialPickGroup; until then both views
 * are null and the calls on them do nothing.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.gridlayout.widget.GridLayout
import com.timesunion.newsapp.R
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksGroup
import fi.selbenix.maggio.library.ui.ImageLoading
import kotlin.math.ceil

internal class EditorialPicksGroupView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var gridLayout: GridLayout? = null
    private var titleView: TextView? = null

    var clickItemListener: ((editorialPick: EditorialPick) -> Unit)? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        titleView = findViewById(R.id.m_group_separator_text)
        gridLayout = findViewById(R.id.m_editorial_picks_group_grid)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Sizes the grid before the superclass measures it, so the counts match the width being
        // offered.
        val childCount = gridLayout?.childCount ?: 0
        calculateColumnsAndRows(MeasureSpec.getSize(widthMeasureSpec), childCount)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setEditorialPickGroup(editorialPicksGroup: EditorialPicksGroup) {
        titleView?.text = editorialPicksGroup.title
        gridLayout?.removeAllViews()
        // Before the first measure pass measuredWidth is 0; onMeasure recomputes the counts later.
        calculateColumnsAndRows(measuredWidth, editorialPicksGroup.items.size)
        val inflater = LayoutInflater.from(context)
        editorialPicksGroup.items.forEachIndexed { index, editorialPick ->
            val view = inflater.inflate(R.layout.m_editorial_pick, gridLayout, false)
            val nameTextView: TextView = view.findViewById(R.id.m_name)
            val imageView: ImageView = view.findViewById(R.id.m_image)

            nameTextView.text = editorialPick.headline
            ImageLoading.loadImageWithPlaceholders(editorialPick.imageUrl, imageView)

            view.setOnClickListener { clickItemListener?.invoke(editorialPick) }

            gridLayout?.addView(view, index)
        }
    }

    private fun calculateColumnsAndRows(measuredWidth: Int, childCount: Int) {
        val pixelsToDp = Helpers.convertPixelsToDp(context, measuredWidth)
        // At least 2 columns, plus one more per started 320 dp: 700 dp gives ceil(2.19) = 3, and
        // 500 dp gives 2.
        val columns = kotlin.math.ceil(pixelsToDp / 320f).toInt().coerceAtLeast(2)
        // Enough rows for every child: 7 picks over 3 columns give ceil(2.33) = 3 rows, and 0
        // picks give 0.
        val rows = kotlin.math.ceil(childCount.toFloat() / columns).toInt()

        gridLayout?.columnCount = columns
        gridLayout?.rowCount = rows
    }

}
