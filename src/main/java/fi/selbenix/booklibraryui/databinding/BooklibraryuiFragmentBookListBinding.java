// View binding of res/layout/booklibraryui_fragment_book_list.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Holds typed references to the views of the book list fragment layout; every reference is looked
 * up once, in the constructor, and cannot be reassigned afterwards.
 */
public final class BooklibraryuiFragmentBookListBinding {
    private final android.widget.LinearLayout rootView;
    public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;
    public final BooklibraryuiSegmentedControlBinding fragmentLibraryBookType;
    public final BooklibraryuiBookListViewBinding booklibraryBookListView;

    /**
     * Binds the three included sub-layouts in order; an exception from any nested bind escapes the
     * constructor, so no binding object is produced.
     */
    private BooklibraryuiFragmentBookListBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // findViewById searches the whole tree under this root and returns the first match, so
        // each id must be unique within the layout for the intended child to be bound.
        this.booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(rootView.findViewById(R.id.booklibrary_custom_action_bar));
        this.fragmentLibraryBookType = BooklibraryuiSegmentedControlBinding.bind(rootView.findViewById(R.id.fragmentLibraryBookType));
        this.booklibraryBookListView = BooklibraryuiBookListViewBinding.bind(rootView.findViewById(R.id.booklibrary_book_list_view));
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiFragmentBookListBinding inflate(LayoutInflater inflater) {
        // With no parent, the inflater has nothing to build layout params from, so the root's
        // layout_ attributes from the XML are dropped and the view is left unattached.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiFragmentBookListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes inflate return the layout's own root rather than
        // the parent, which bind needs for its cast; any given parent only supplies layout params,
        // and attaching is done by hand below.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_book_list, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true, or addView throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiFragmentBookListBinding bind(View rootView) {
        if (rootView == null) {
            // Fails at once with a message naming the layout, rather than at the first
            // findViewById call inside the constructor.
            throw new NullPointerException("Missing the root view of booklibraryui_fragment_book_list");
        }
        // Throws ClassCastException unless the view is a LinearLayout, the root type this binding
        // expects.
        return new BooklibraryuiFragmentBookListBinding((android.widget.LinearLayout) rootView);
    }
}
