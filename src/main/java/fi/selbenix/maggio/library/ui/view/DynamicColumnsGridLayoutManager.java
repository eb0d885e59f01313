package fi.selbenix.maggio.library.ui.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The issue grids' layout manager: as many columns as fit the width with columns no wider than
 * maxColumnWidth, but never fewer than two (fi.selbenix.booklibraryui has the same for books).
 * Java, because its callers both call setMaxColumnWidth and assign maxColumnWidth.
 */
public class DynamicColumnsGridLayoutManager extends GridLayoutManager {

    private int mMaxColumnWidth = 0;

    public DynamicColumnsGridLayoutManager(Context context) {
        super(context, 1);
    }

    public int getMaxColumnWidth() {
        return mMaxColumnWidth;
    }

    public void setMaxColumnWidth(int maxColumnWidth) {
        mMaxColumnWidth = maxColumnWidth;
    }

    private void updateSpanCount() {
        // Zero means no width limit was set; fall back to two columns.
        if (mMaxColumnWidth <= 0) {
            setSpanCount(2);
        } else {
            setSpanCount(Math.max(2, (int) Math.floor((float) getWidth() / mMaxColumnWidth)));
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Recomputed before each layout so width changes take effect.
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }
}
