// View binding of res/layout/booklibraryui_category_segmented_control.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Exposes only the root SegmentedGroup and no child fields, so callers work with the segments
 * through getRoot.
 */
public final class BooklibraryuiCategorySegmentedControlBinding {
    private final info.hoang8f.android.segmented.SegmentedGroup rootView;

    /**
     * No lookups happen here, so binding costs nothing beyond the cast done in bind.
     */
    private BooklibraryuiCategorySegmentedControlBinding(info.hoang8f.android.segmented.SegmentedGroup rootView) {
        this.rootView = rootView;
    }

    public info.hoang8f.android.segmented.SegmentedGroup getRoot() {
        return rootView;
    }

    public static BooklibraryuiCategorySegmentedControlBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiCategorySegmentedControlBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent only provides layout params during inflation. Attachment follows as a
        // separate step so that bind receives the group itself.
        View root = inflater.inflate(R.layout.booklibraryui_category_segmented_control, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiCategorySegmentedControlBinding bind(View rootView) {
        // The all-books screen binding reaches this check with whatever its findViewById returned.
        // A missing include id therefore fails here with this message rather than later.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_category_segmented_control");
        }
        return new BooklibraryuiCategorySegmentedControlBinding((info.hoang8f.android.segmented.SegmentedGroup) rootView);
    }
}
