// View binding of res/layout/booklibraryui_book_list_view.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * The layout's root is itself the RecyclerView, so this binding holds no child views and exposes
 * one object under two names: the root and bookListView.
 */
public final class BooklibraryuiBookListViewBinding {
    private final androidx.recyclerview.widget.RecyclerView rootView;
    public final androidx.recyclerview.widget.RecyclerView bookListView;

    private BooklibraryuiBookListViewBinding(androidx.recyclerview.widget.RecyclerView rootView) {
        this.rootView = rootView;
        // Both fields point to the same instance and no child lookup takes place, so bookListView
        // is non-null whenever construction succeeds.
        this.bookListView = rootView;
    }

    public androidx.recyclerview.widget.RecyclerView getRoot() {
        return rootView;
    }

    public static BooklibraryuiBookListViewBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToParent false means the root gets no layout params from any
        // container and stays detached.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiBookListViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false lets parent supply only layout params, and the call
        // returns the layout root. Passing true would return the parent instead, which bind would
        // then wrongly cast. Attaching is therefore a separate addView step.
        View root = inflater.inflate(R.layout.booklibraryui_book_list_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiBookListViewBinding bind(View rootView) {
        // Only null is rejected here. A root of any type other than RecyclerView fails at the cast
        // below with ClassCastException.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_book_list_view");
        }
        return new BooklibraryuiBookListViewBinding((androidx.recyclerview.widget.RecyclerView) rootView);
    }
}
