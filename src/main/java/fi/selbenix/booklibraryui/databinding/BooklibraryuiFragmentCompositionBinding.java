// View binding of res/layout/booklibraryui_fragment_composition.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * References to the composition fragment's views: an action bar, a RecyclerView, and a loading
 * spinner and error overlay that each get their own sub-binding.
 */
public final class BooklibraryuiFragmentCompositionBinding {
    private final android.widget.LinearLayout rootView;
    public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;
    public final androidx.recyclerview.widget.RecyclerView booklibraryuiCompositionView;
    public final BooklibraryuiLoadingSpinnerBinding booklibraryuiCompositionLoading;
    public final BooklibraryuiLoadingErrorOverlayBinding booklibraryuiCompositionLoadingError;

    private BooklibraryuiFragmentCompositionBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(rootView.findViewById(R.id.booklibrary_custom_action_bar));
        // A plain lookup: if the id is absent, this field is simply null. If the view has another
        // type, the generic findViewById result throws ClassCastException on assignment.
        this.booklibraryuiCompositionView = rootView.findViewById(R.id.booklibraryui_composition_view);
        // LoadingSpinnerBinding.bind throws NullPointerException when the view is missing and
        // casts it to FrameLayout, so the included spinner must keep that root type.
        this.booklibraryuiCompositionLoading = BooklibraryuiLoadingSpinnerBinding.bind(rootView.findViewById(R.id.booklibraryui_composition_loading));
        // Likewise, the error overlay view must be present and must be a LinearLayout, or
        // construction fails here.
        this.booklibraryuiCompositionLoadingError = BooklibraryuiLoadingErrorOverlayBinding.bind(rootView.findViewById(R.id.booklibraryui_composition_loading_error));
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiFragmentCompositionBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's layout_ attributes from the XML are ignored and the
        // returned view is not attached.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiFragmentCompositionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated detached so the returned view is the layout root and not parent; a given parent
        // only lends its layout params.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_composition, parent, false);
        if (attachToParent) {
            // Attaching needs a non-null parent; with a null one, this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiFragmentCompositionBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_fragment_composition");
        }
        // The view passed in must be a LinearLayout, or the cast throws ClassCastException.
        return new BooklibraryuiFragmentCompositionBinding((android.widget.LinearLayout) rootView);
    }
}
