// View binding of res/layout/booklibraryui_fragment_book_details.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the book details screen under a ConstraintLayout root. It composes the shared action bar,
 * the cover header binding, two loading spinners and a loading error overlay with the description,
 * review, detail, related and songs views.
 */
public final class BooklibraryuiFragmentBookDetailsBinding {
    private final androidx.constraintlayout.widget.ConstraintLayout rootView;
    public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;
    public final android.widget.ScrollView booklibraryuiDetailScrollView;
    /**
     * This field is a full BooklibraryuiDetailCoverHeaderBinding. The header's two overlay
     * bindings and its twenty-two plain lookups all run while this screen is bound.
     */
    public final BooklibraryuiDetailCoverHeaderBinding booklibraryuiDetailCoverHeaderContainer;
    public final android.widget.TextView bookDetailsDescription;
    public final android.widget.Button bookDetailDescriptionReviewButton;
    public final android.widget.LinearLayout bookDetailsReviewContainer;
    public final android.widget.TextView bookDetailsReview;
    public final android.widget.Button bookDetailReviewReviewButton;
    public final android.widget.LinearLayout bookDetailsDetailContainer;
    /**
     * The same spinner binding type is used twice with different ids. The related-items spinner
     * and the screen-wide loading spinner are independent instances.
     */
    public final BooklibraryuiLoadingSpinnerBinding bookDetailsRelatedSpinner;
    public final android.widget.LinearLayout bookDetailsRelatedContainer;
    public final android.widget.LinearLayout bookDetailsSongsContainer;
    public final BooklibraryuiLoadingSpinnerBinding booklibraryuiBookDetailLoading;
    public final BooklibraryuiLoadingErrorOverlayBinding booklibraryuiBookDetailLoadingError;

    /**
     * Lookups run in field order. Each nested bind throws on its own when its include id is
     * missing, so the first missing include in this sequence stops construction, and later fields
     * are never assigned.
     */
    private BooklibraryuiFragmentBookDetailsBinding(androidx.constraintlayout.widget.ConstraintLayout rootView) {
        this.rootView = rootView;
        this.booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(rootView.findViewById(R.id.booklibrary_custom_action_bar));
        this.booklibraryuiDetailScrollView = rootView.findViewById(R.id.booklibraryui_detail_scroll_view);
        // Example: if booklibraryui_detail_cover_header_container is not in the tree, findViewById
        // returns null. The header's bind then throws "Missing the root view of
        // booklibraryui_detail_cover_header", and the error names the header layout, not this
        // screen.
        this.booklibraryuiDetailCoverHeaderContainer = BooklibraryuiDetailCoverHeaderBinding.bind(rootView.findViewById(R.id.booklibraryui_detail_cover_header_container));
        this.bookDetailsDescription = rootView.findViewById(R.id.book_details_description);
        this.bookDetailDescriptionReviewButton = rootView.findViewById(R.id.book_detail_description_review_button);
        this.bookDetailsReviewContainer = rootView.findViewById(R.id.book_details_review_container);
        this.bookDetailsReview = rootView.findViewById(R.id.book_details_review);
        this.bookDetailReviewReviewButton = rootView.findViewById(R.id.book_detail_review_review_button);
        this.bookDetailsDetailContainer = rootView.findViewById(R.id.book_details_detail_container);
        this.bookDetailsRelatedSpinner = BooklibraryuiLoadingSpinnerBinding.bind(rootView.findViewById(R.id.book_details_related_spinner));
        // The related and songs containers are plain LinearLayouts found from the root, and they
        // stay null if their ids are absent.
        this.bookDetailsRelatedContainer = rootView.findViewById(R.id.book_details_related_container);
        this.bookDetailsSongsContainer = rootView.findViewById(R.id.book_details_songs_container);
        this.booklibraryuiBookDetailLoading = BooklibraryuiLoadingSpinnerBinding.bind(rootView.findViewById(R.id.booklibraryui_book_detail_loading));
        // The loading error overlay is bound last, so it is only reached once every earlier nested
        // bind has succeeded.
        this.booklibraryuiBookDetailLoadingError = BooklibraryuiLoadingErrorOverlayBinding.bind(rootView.findViewById(R.id.booklibraryui_book_detail_loading_error));
    }

    public androidx.constraintlayout.widget.ConstraintLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiFragmentBookDetailsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiFragmentBookDetailsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating detached returns the ConstraintLayout root that bind casts. Passing
        // attachToRoot true here would return parent instead.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_book_details, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiFragmentBookDetailsBinding bind(View rootView) {
        // Only the root is null-checked. The cast requires a ConstraintLayout root, or it throws
        // ClassCastException before any child is looked up.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_fragment_book_details");
        }
        return new BooklibraryuiFragmentBookDetailsBinding((androidx.constraintlayout.widget.ConstraintLayout) rootView);
    }
}
