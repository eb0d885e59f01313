// View binding of res/layout/booklibraryui_fragment_search.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the search fragment: an action bar, a SearchView, a segmented control, the book list, a
 * no-results text and an initial background, the last as its own sub-binding.
 */
public final class BooklibraryuiFragmentSearchBinding {
    private final android.widget.LinearLayout rootView;
    public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;
    /**
     * Typed as the androidx.appcompat SearchView, so the layout must use that class or a subclass;
     * the platform SearchView would fail the cast on assignment.
     */
    public final androidx.appcompat.widget.SearchView fragmentSearchSearchView;
    public final BooklibraryuiSegmentedControlBinding fragmentSearchBookType;
    public final BooklibraryuiBookListViewBinding booklibraryBookListView;
    public final android.widget.TextView booklibraryuiSearchNoResults;
    public final BooklibraryuiSearchInitialBackgroundBinding booklibrarySearchInitialBackground;

    private BooklibraryuiFragmentSearchBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(rootView.findViewById(R.id.booklibrary_custom_action_bar));
        // Null if fragment_search_search_view is absent from this layout's tree.
        this.fragmentSearchSearchView = rootView.findViewById(R.id.fragment_search_search_view);
        // The segmented control here is found by its own id, fragment_search_book_type, not by the
        // fragmentLibraryBookType id used in the library and book list layouts.
        this.fragmentSearchBookType = BooklibraryuiSegmentedControlBinding.bind(rootView.findViewById(R.id.fragment_search_book_type));
        this.booklibraryBookListView = BooklibraryuiBookListViewBinding.bind(rootView.findViewById(R.id.booklibrary_book_list_view));
        // A plain TextView lookup, so a missing id leaves this field null instead of aborting
        // construction.
        this.booklibraryuiSearchNoResults = rootView.findViewById(R.id.booklibraryui_search_no_results);
        // The last sub-binding is bound after all other lookups; an exception from it still leaves
        // no binding.
        this.booklibrarySearchInitialBackground = BooklibraryuiSearchInitialBackgroundBinding.bind(rootView.findViewById(R.id.booklibrary_search_initial_background));
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiFragmentSearchBinding inflate(LayoutInflater inflater) {
        // No parent is passed, so the XML root's layout_ attributes are lost and the view stays
        // unattached.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiFragmentSearchBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false, inflate returns this layout's LinearLayout root rather than
        // parent, which is what bind casts.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_search, parent, false);
        if (attachToParent) {
            // Calling with attachToParent true and a null parent throws NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiFragmentSearchBinding bind(View rootView) {
        if (rootView == null) {
            // Gives a named failure for a null root before the constructor dereferences it.
            throw new NullPointerException("Missing the root view of booklibraryui_fragment_search");
        }
        // Any root other than a LinearLayout throws ClassCastException.
        return new BooklibraryuiFragmentSearchBinding((android.widget.LinearLayout) rootView);
    }
}
