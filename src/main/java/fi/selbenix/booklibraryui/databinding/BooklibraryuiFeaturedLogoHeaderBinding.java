// View binding of res/layout/booklibraryui_featured_logo_header.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Exposes only a FrameLayout root with no child fields, so everything inside the header is reached
 * through getRoot.
 */
public final class BooklibraryuiFeaturedLogoHeaderBinding {
    private final android.widget.FrameLayout rootView;

    /**
     * No lookups run, so constructing the binding cannot leave any field null.
     */
    private BooklibraryuiFeaturedLogoHeaderBinding(android.widget.FrameLayout rootView) {
        this.rootView = rootView;
    }

    public android.widget.FrameLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiFeaturedLogoHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiFeaturedLogoHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated detached so the call returns the FrameLayout itself. A true attachToParent with
        // a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.booklibraryui_featured_logo_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiFeaturedLogoHeaderBinding bind(View rootView) {
        // Only a null root is rejected. Any root other than a FrameLayout fails at the cast below.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_featured_logo_header");
        }
        return new BooklibraryuiFeaturedLogoHeaderBinding((android.widget.FrameLayout) rootView);
    }
}
