// View binding of res/layout/booklibraryui_fragment_podcast.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the podcast fragment layout: an action bar, a RecyclerView, and a spinner and error
 * overlay bound through their own sub-bindings.
 */
public final class BooklibraryuiFragmentPodcastBinding {
    private final android.widget.LinearLayout rootView;
    public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;
    public final androidx.recyclerview.widget.RecyclerView booklibraryuiPodcastRecyclerView;
    public final BooklibraryuiLoadingSpinnerBinding booklibraryuiLibraryLoading;
    public final BooklibraryuiLoadingErrorOverlayBinding booklibraryuiLibraryLoadingError;

    private BooklibraryuiFragmentPodcastBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(rootView.findViewById(R.id.booklibrary_custom_action_bar));
        // Plain lookup: null when absent, and ClassCastException when the view is not a
        // RecyclerView.
        this.booklibraryuiPodcastRecyclerView = rootView.findViewById(R.id.booklibraryui_podcast_recycler_view);
        // These use the same ids as the library layout. The search covers only this root's tree,
        // so the two layouts' views never mix. The spinner view must be a FrameLayout and must not
        // be null.
        this.booklibraryuiLibraryLoading = BooklibraryuiLoadingSpinnerBinding.bind(rootView.findViewById(R.id.booklibraryui_library_loading));
        // The error overlay bind throws NullPointerException for a missing view and casts the view
        // it gets to LinearLayout.
        this.booklibraryuiLibraryLoadingError = BooklibraryuiLoadingErrorOverlayBinding.bind(rootView.findViewById(R.id.booklibraryui_library_loading_error));
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiFragmentPodcastBinding inflate(LayoutInflater inflater) {
        // A null parent means the XML root's layout_ attributes are dropped and nothing is
        // attached.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiFragmentPodcastBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated detached so inflate returns this layout's root; attaching, when asked for,
        // follows as a separate step.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_podcast, parent, false);
        if (attachToParent) {
            // Needs a non-null parent whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiFragmentPodcastBinding bind(View rootView) {
        if (rootView == null) {
            // Fails with the layout's name instead of failing at the first lookup in the
            // constructor.
            throw new NullPointerException("Missing the root view of booklibraryui_fragment_podcast");
        }
        // Throws ClassCastException unless the root is a LinearLayout.
        return new BooklibraryuiFragmentPodcastBinding((android.widget.LinearLayout) rootView);
    }
}
