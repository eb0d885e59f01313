// View binding of res/layout/booklibraryui_detail_related_list.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds a related-items block made of one title TextView and one RecyclerView.
 */
public final class BooklibraryuiDetailRelatedListBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.TextView booklibraryuiDetailRelatedItemTitle;
    public final androidx.recyclerview.widget.RecyclerView booklibraryuiDetailRelatedItemBookList;

    private BooklibraryuiDetailRelatedListBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // Both lookups search the whole tree under the root, so a missing id only leaves that
        // field null.
        this.booklibraryuiDetailRelatedItemTitle = rootView.findViewById(R.id.booklibraryui_detail_related_item_title);
        // The list field is a plain RecyclerView. It shows nothing until a caller supplies a
        // layout manager and an adapter.
        this.booklibraryuiDetailRelatedItemBookList = rootView.findViewById(R.id.booklibraryui_detail_related_item_book_list);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiDetailRelatedListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiDetailRelatedListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the block's own root instead of parent, which
        // keeps the cast in bind valid. Attaching happens afterwards only when asked.
        View root = inflater.inflate(R.layout.booklibraryui_detail_related_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiDetailRelatedListBinding bind(View rootView) {
        // Only the root is checked here, and the cast below requires a LinearLayout root.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_detail_related_list");
        }
        return new BooklibraryuiDetailRelatedListBinding((android.widget.LinearLayout) rootView);
    }
}
