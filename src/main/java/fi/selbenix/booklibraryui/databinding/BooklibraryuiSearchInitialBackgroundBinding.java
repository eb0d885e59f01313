// View binding of res/layout/booklibraryui_search_initial_background.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Wraps only the root FrameLayout; the binding exposes no child views.
 */
public final class BooklibraryuiSearchInitialBackgroundBinding {
    private final android.widget.FrameLayout rootView;

    /**
     * No lookups happen here, so a null root would be stored unnoticed. The null check in bind is
     * what keeps getRoot from ever returning null.
     */
    private BooklibraryuiSearchInitialBackgroundBinding(android.widget.FrameLayout rootView) {
        this.rootView = rootView;
    }

    public android.widget.FrameLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiSearchInitialBackgroundBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The root is inflated unattached and added afterwards, so the binding wraps the background
     * itself rather than the parent the inflater would return when attaching.
     */
    public static BooklibraryuiSearchInitialBackgroundBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_search_initial_background, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiSearchInitialBackgroundBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_search_initial_background");
        }
        // The cast throws ClassCastException for a root that is not a FrameLayout.
        return new BooklibraryuiSearchInitialBackgroundBinding((android.widget.FrameLayout) rootView);
    }
}
