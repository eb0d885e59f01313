// View binding of res/layout/booklibraryui_book_cover_overlay.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds a layout whose root FrameLayout has no child fields; it only gives typed access to the
 * root.
 */
public final class BooklibraryuiBookCoverOverlayBinding {
    private final android.widget.FrameLayout rootView;

    private BooklibraryuiBookCoverOverlayBinding(android.widget.FrameLayout rootView) {
        this.rootView = rootView;
    }

    public android.widget.FrameLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiBookCoverOverlayBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiBookCoverOverlayBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached, then added if asked; attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.booklibraryui_book_cover_overlay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiBookCoverOverlayBinding bind(View rootView) {
        // BooklibraryuiBookListItemBinding binds this overlay from a view it finds by id, so a
        // missing overlay in that layout surfaces as this exception.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_book_cover_overlay");
        }
        // The cast requires the root to be a FrameLayout.
        return new BooklibraryuiBookCoverOverlayBinding((android.widget.FrameLayout) rootView);
    }
}
