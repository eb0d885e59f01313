// View binding of res/layout/booklibraryui_loading_spinner.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the loading spinner layout, a ProgressBar under a FrameLayout root, which the composition,
 * library and podcast bindings bind through their included view.
 */
public final class BooklibraryuiLoadingSpinnerBinding {
    /**
     * FrameLayout, not LinearLayout: views passed to bind must have this type.
     */
    private final android.widget.FrameLayout rootView;
    public final android.widget.ProgressBar booklibraryuiLoadingSpinnerProgress;

    private BooklibraryuiLoadingSpinnerBinding(android.widget.FrameLayout rootView) {
        this.rootView = rootView;
        // Null when the progress id is absent; ClassCastException if that view is not a
        // ProgressBar.
        this.booklibraryuiLoadingSpinnerProgress = rootView.findViewById(R.id.booklibraryui_loading_spinner_progress);
    }

    public android.widget.FrameLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiLoadingSpinnerBinding inflate(LayoutInflater inflater) {
        // No parent is passed, so the root's layout_ attributes from the XML are dropped.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiLoadingSpinnerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Kept detached so inflate returns the FrameLayout root that bind casts; attaching happens
        // below, on request.
        View root = inflater.inflate(R.layout.booklibraryui_loading_spinner, parent, false);
        if (attachToParent) {
            // A null parent here throws NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiLoadingSpinnerBinding bind(View rootView) {
        if (rootView == null) {
            // A missing spinner include in a fragment layout ends up here, as findViewById returns
            // null.
            throw new NullPointerException("Missing the root view of booklibraryui_loading_spinner");
        }
        // Only a FrameLayout passes; a LinearLayout-rooted include throws ClassCastException.
        return new BooklibraryuiLoadingSpinnerBinding((android.widget.FrameLayout) rootView);
    }
}
