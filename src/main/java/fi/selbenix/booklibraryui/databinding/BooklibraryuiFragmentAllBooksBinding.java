// View binding of res/layout/booklibraryui_fragment_all_books.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the all-books screen by composing the shared action bar binding and the segmented control
 * binding with a category RecyclerView.
 */
public final class BooklibraryuiFragmentAllBooksBinding {
    private final android.widget.LinearLayout rootView;
    public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;
    public final BooklibraryuiCategorySegmentedControlBinding booklibrarySegmentedControl;
    public final androidx.recyclerview.widget.RecyclerView categoryListView;

    private BooklibraryuiFragmentAllBooksBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // The action bar is bound before the segmented control, so a missing action bar include
        // throws first, from the action bar's bind.
        this.booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(rootView.findViewById(R.id.booklibrary_custom_action_bar));
        // The segmented control's bind receives the found view. A null, because the id is absent,
        // throws with that binding's own message, and a non-SegmentedGroup view throws
        // ClassCastException.
        this.booklibrarySegmentedControl = BooklibraryuiCategorySegmentedControlBinding.bind(rootView.findViewById(R.id.booklibrary_segmented_control));
        // This plain lookup is the only child that can end up null without throwing, because it
        // does not go through a nested bind.
        this.categoryListView = rootView.findViewById(R.id.category_list_view);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiFragmentAllBooksBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiFragmentAllBooksBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so the returned view is the LinearLayout root. Attaching
        // follows only when attachToParent is true, and then parent must not be null.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_all_books, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiFragmentAllBooksBinding bind(View rootView) {
        // The root check comes first; the nested checks run inside the constructor called below.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_fragment_all_books");
        }
        return new BooklibraryuiFragmentAllBooksBinding((android.widget.LinearLayout) rootView);
    }
}
