// View binding of res/layout/booklibraryui_fragment_filter.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the filter fragment layout: an action bar sub-binding and the RecyclerView holding the
 * filter list.
 */
public final class BooklibraryuiFragmentFilterBinding {
    private final android.widget.LinearLayout rootView;
    public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;
    public final androidx.recyclerview.widget.RecyclerView booklibraryuiFilterList;

    private BooklibraryuiFragmentFilterBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(rootView.findViewById(R.id.booklibrary_custom_action_bar));
        // Null if the id is missing from the layout; ClassCastException if the view found is not a
        // RecyclerView.
        this.booklibraryuiFilterList = rootView.findViewById(R.id.booklibraryui_filter_list);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiFragmentFilterBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the XML root's layout_ attributes are discarded and nothing is
        // attached.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiFragmentFilterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is kept false so that inflate returns this layout's root, which bind casts;
        // attaching to parent is done afterwards, and only on request.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_filter, parent, false);
        if (attachToParent) {
            // Throws NullPointerException if attachToParent is true but parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiFragmentFilterBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_fragment_filter");
        }
        // Any root other than a LinearLayout fails this cast.
        return new BooklibraryuiFragmentFilterBinding((android.widget.LinearLayout) rootView);
    }
}
