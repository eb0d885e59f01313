// View binding of res/layout/booklibraryui_progress_overlay.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the overlay's FrameLayout root and the one TextView inside it, looked up by id once.
 */
public final class BooklibraryuiProgressOverlayBinding {
    private final android.widget.FrameLayout rootView;
    public final android.widget.TextView booklibraryuiProgressOverlayText;

    /**
     * findViewById searches the overlay's whole tree for the text view, and the field is null if
     * the layout has no view with that id.
     */
    private BooklibraryuiProgressOverlayBinding(android.widget.FrameLayout rootView) {
        this.rootView = rootView;
        this.booklibraryuiProgressOverlayText = rootView.findViewById(R.id.booklibraryui_progress_overlay_text);
    }

    public android.widget.FrameLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiProgressOverlayBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent only supplies layout params during inflation. With attachToParent true it must be
     * non-null, since addView is called on it.
     */
    public static BooklibraryuiProgressOverlayBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_progress_overlay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Null is rejected with a message that names the layout. Any other root must be a FrameLayout,
     * or the cast throws.
     */
    public static BooklibraryuiProgressOverlayBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_progress_overlay");
        }
        return new BooklibraryuiProgressOverlayBinding((android.widget.FrameLayout) rootView);
    }
}
