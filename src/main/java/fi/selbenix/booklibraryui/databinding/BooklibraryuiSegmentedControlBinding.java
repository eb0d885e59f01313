// View binding of res/layout/booklibraryui_segmented_control.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * No child views are bound, so anything inside the group must be reached through getRoot.
 */
public final class BooklibraryuiSegmentedControlBinding {
    private final info.hoang8f.android.segmented.SegmentedGroup rootView;

    /**
     * Stores the root without any lookups, so it relies on bind having rejected null.
     */
    private BooklibraryuiSegmentedControlBinding(info.hoang8f.android.segmented.SegmentedGroup rootView) {
        this.rootView = rootView;
    }

    public info.hoang8f.android.segmented.SegmentedGroup getRoot() {
        return rootView;
    }

    public static BooklibraryuiSegmentedControlBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflating unattached returns the group itself. When attachToParent is true, the group is
     * then added with addView, which needs a non-null parent.
     */
    public static BooklibraryuiSegmentedControlBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_segmented_control, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiSegmentedControlBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_segmented_control");
        }
        // The root must be a SegmentedGroup, or the cast throws ClassCastException.
        return new BooklibraryuiSegmentedControlBinding((info.hoang8f.android.segmented.SegmentedGroup) rootView);
    }
}
