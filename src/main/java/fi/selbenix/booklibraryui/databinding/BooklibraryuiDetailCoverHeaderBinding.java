// View binding of res/layout/booklibraryui_detail_cover_header.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Collects the header views of the book detail screen and composes two nested bindings, one for
 * the cover overlay and one for the progress overlay. A single bind call therefore resolves the
 * whole header tree, nested parts included.
 */
public final class BooklibraryuiDetailCoverHeaderBinding {
    private final android.widget.FrameLayout rootView;
    public final android.widget.ImageView bookDetailsBlurredCover;
    public final android.view.View bookDetailsCoverGradient;
    public final android.widget.ImageView bookDetailsCover;
    /**
     * Nested bindings are built from views found inside this header, so they share view instances
     * with this tree rather than inflating their own copies.
     */
    public final BooklibraryuiBookCoverOverlayBinding booklibraryuiCoverOverlay;
    public final BooklibraryuiProgressOverlayBinding booklibraryuiProgressOverlay;
    public final android.widget.FrameLayout booklibraryuiDetailTitleAuthorContainer;
    public final android.widget.TextView bookDetailsUpcomingTitle;
    /**
     * The read and listen actions are plain Button fields. The edition action is a FrameLayout
     * with a separate TextView, so its label is set through bookDetailsEditionButtonText.
     */
    public final android.widget.Button bookDetailsReadButton;
    public final android.widget.Button bookDetailsListenButton;
    public final android.widget.FrameLayout bookDetailsEditionButton;
    public final android.widget.TextView bookDetailsEditionButtonText;
    public final android.view.View booklibraryuiSecondaryGradient;
    public final android.widget.LinearLayout booklibraryuiDetailSecondaryContainer;
    /**
     * The download, reading-list and rate controls each have three fields: a FrameLayout, a
     * background View and a label TextView. Their ids follow the same naming pattern.
     */
    public final android.widget.FrameLayout booklibraryuiDetailSecondaryDownloadButton;
    public final android.view.View booklibraryuiDetailSecondaryDownloadButtonBackground;
    public final android.widget.TextView booklibraryuiDetailSecondaryDownloadButtonLabel;
    public final android.widget.FrameLayout booklibraryuiDetailSecondaryReadingListButton;
    public final android.view.View booklibraryuiDetailSecondaryReadingListButtonBackground;
    public final android.widget.TextView booklibraryuiDetailSecondaryReadingListButtonLabel;
    public final android.widget.FrameLayout booklibraryuiDetailSecondaryRateButton;
    public final android.view.View booklibraryuiDetailSecondaryRateButtonBackground;
    public final android.widget.TextView booklibraryuiDetailSecondaryRateButtonLabel;
    /**
     * The progress bar and the review count are the last two lookups and do not depend on the
     * secondary container above; each is found from the root.
     */
    public final android.widget.ProgressBar booklibraryuiDetailSecondaryProgress;
    public final android.widget.TextView bookDetailsReviewCount;

    /**
     * Lookups run in field order, and each searches the whole tree from the root. The two nested
     * bind calls receive whatever findViewById returns, so their own checks decide what happens
     * when an overlay id is missing.
     */
    private BooklibraryuiDetailCoverHeaderBinding(android.widget.FrameLayout rootView) {
        this.rootView = rootView;
        this.bookDetailsBlurredCover = rootView.findViewById(R.id.book_details_blurred_cover);
        this.bookDetailsCoverGradient = rootView.findViewById(R.id.book_details_cover_gradient);
        this.bookDetailsCover = rootView.findViewById(R.id.book_details_cover);
        // The overlay id is looked up in this header's tree and the result is handed straight to
        // the nested bind. That bind receives null if the include is absent.
        this.booklibraryuiCoverOverlay = BooklibraryuiBookCoverOverlayBinding.bind(rootView.findViewById(R.id.booklibraryui_cover_overlay));
        this.booklibraryuiProgressOverlay = BooklibraryuiProgressOverlayBinding.bind(rootView.findViewById(R.id.booklibraryui_progress_overlay));
        this.booklibraryuiDetailTitleAuthorContainer = rootView.findViewById(R.id.booklibraryui_detail_title_author_container);
        this.bookDetailsUpcomingTitle = rootView.findViewById(R.id.book_details_upcoming_title);
        this.bookDetailsReadButton = rootView.findViewById(R.id.book_details_read_button);
        this.bookDetailsListenButton = rootView.findViewById(R.id.book_details_listen_button);
        this.bookDetailsEditionButton = rootView.findViewById(R.id.book_details_edition_button);
        this.bookDetailsEditionButtonText = rootView.findViewById(R.id.book_details_edition_button_text);
        this.booklibraryuiSecondaryGradient = rootView.findViewById(R.id.booklibraryui_secondary_gradient);
        this.booklibraryuiDetailSecondaryContainer = rootView.findViewById(R.id.booklibraryui_detail_secondary_container);
        this.booklibraryuiDetailSecondaryDownloadButton = rootView.findViewById(R.id.booklibraryui_detail_secondary_download_button);
        this.booklibraryuiDetailSecondaryDownloadButtonBackground = rootView.findViewById(R.id.booklibraryui_detail_secondary_download_button_background);
        this.booklibraryuiDetailSecondaryDownloadButtonLabel = rootView.findViewById(R.id.booklibraryui_detail_secondary_download_button_label);
        this.booklibraryuiDetailSecondaryReadingListButton = rootView.findViewById(R.id.booklibraryui_detail_secondary_reading_list_button);
        this.booklibraryuiDetailSecondaryReadingListButtonBackground = rootView.findViewById(R.id.booklibraryui_detail_secondary_reading_list_button_background);
        this.booklibraryuiDetailSecondaryReadingListButtonLabel = rootView.findViewById(R.id.booklibraryui_detail_secondary_reading_list_button_label);
        this.booklibraryuiDetailSecondaryRateButton = rootView.findViewById(R.id.booklibraryui_detail_secondary_rate_button);
        this.booklibraryuiDetailSecondaryRateButtonBackground = rootView.findViewById(R.id.booklibraryui_detail_secondary_rate_button_background);
        this.booklibraryuiDetailSecondaryRateButtonLabel = rootView.findViewById(R.id.booklibraryui_detail_secondary_rate_button_label);
        this.booklibraryuiDetailSecondaryProgress = rootView.findViewById(R.id.booklibraryui_detail_secondary_progress);
        this.bookDetailsReviewCount = rootView.findViewById(R.id.book_details_review_count);
    }

    public android.widget.FrameLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiDetailCoverHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiDetailCoverHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated detached so that the returned view is the FrameLayout root that bind casts.
        // Attachment to parent follows only on request.
        View root = inflater.inflate(R.layout.booklibraryui_detail_cover_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiDetailCoverHeaderBinding bind(View rootView) {
        // The book details screen reaches this method through findViewById on its header container
        // id. If that id is absent, the null arrives here and this exception is thrown during the
        // screen's own binding.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_detail_cover_header");
        }
        return new BooklibraryuiDetailCoverHeaderBinding((android.widget.FrameLayout) rootView);
    }
}
