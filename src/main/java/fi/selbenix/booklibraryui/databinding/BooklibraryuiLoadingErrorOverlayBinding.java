// View binding of res/layout/booklibraryui_loading_error_overlay.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the loading error overlay, a text and a retry button under a LinearLayout root. The
 * composition, library and podcast bindings reach it through bind, passing the view they find by
 * id.
 */
public final class BooklibraryuiLoadingErrorOverlayBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.TextView booklibraryuiLoadingErrorOverlayText;
    public final android.widget.Button booklibraryuiLoadingErrorOverlayRetryButton;

    private BooklibraryuiLoadingErrorOverlayBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // Both children are plain lookups: each field is null if its id is missing, and a view of
        // the wrong type throws ClassCastException.
        this.booklibraryuiLoadingErrorOverlayText = rootView.findViewById(R.id.booklibraryui_loading_error_overlay_text);
        this.booklibraryuiLoadingErrorOverlayRetryButton = rootView.findViewById(R.id.booklibraryui_loading_error_overlay_retry_button);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiLoadingErrorOverlayBinding inflate(LayoutInflater inflater) {
        // With a null parent, layout_ attributes on the overlay's XML root are ignored and the
        // view is returned unattached.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiLoadingErrorOverlayBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated detached so the returned view is the overlay root itself; parent, if given,
        // only provides layout params.
        View root = inflater.inflate(R.layout.booklibraryui_loading_error_overlay, parent, false);
        if (attachToParent) {
            // Requires a non-null parent when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiLoadingErrorOverlayBinding bind(View rootView) {
        if (rootView == null) {
            // Fragment bindings pass findViewById results straight in, so an overlay include
            // missing from their layout surfaces as this exception.
            throw new NullPointerException("Missing the root view of booklibraryui_loading_error_overlay");
        }
        // Views passed in by fragment bindings must be LinearLayouts, or this cast throws
        // ClassCastException.
        return new BooklibraryuiLoadingErrorOverlayBinding((android.widget.LinearLayout) rootView);
    }
}
