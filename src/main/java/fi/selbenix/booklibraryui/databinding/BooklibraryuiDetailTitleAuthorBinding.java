// View binding of res/layout/booklibraryui_detail_title_author.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds a title and author pair of TextViews under a LinearLayout root, both resolved once per
 * binding.
 */
public final class BooklibraryuiDetailTitleAuthorBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.TextView booklibraryuiDetailTitle;
    public final android.widget.TextView booklibraryuiDetailAuthor;

    private BooklibraryuiDetailTitleAuthorBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // Each lookup returns null if its id is not in the inflated tree. No check follows, so
        // callers see a NullPointerException at first use.
        this.booklibraryuiDetailTitle = rootView.findViewById(R.id.booklibraryui_detail_title);
        this.booklibraryuiDetailAuthor = rootView.findViewById(R.id.booklibraryui_detail_author);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiDetailTitleAuthorBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiDetailTitleAuthorBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent only provides layout params during inflation. Attaching is a separate addView
        // step, so bind always receives the LinearLayout root.
        View root = inflater.inflate(R.layout.booklibraryui_detail_title_author, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiDetailTitleAuthorBinding bind(View rootView) {
        // A null root fails here with this message. A root of the wrong type fails at the cast
        // below with ClassCastException.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_detail_title_author");
        }
        return new BooklibraryuiDetailTitleAuthorBinding((android.widget.LinearLayout) rootView);
    }
}
