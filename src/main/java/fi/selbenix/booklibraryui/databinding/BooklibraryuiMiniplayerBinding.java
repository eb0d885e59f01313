// View binding of res/layout/booklibraryui_miniplayer.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the miniplayer: a top and a bottom ProgressBar around a content row holding a cover, a
 * title, a remaining-time text and a play button. The main layout binding binds it from its
 * included view.
 */
public final class BooklibraryuiMiniplayerBinding {
    private final android.widget.LinearLayout rootView;
    /**
     * Two separate ProgressBar fields exist, each found by its own id; setting one does nothing to
     * the other.
     */
    public final android.widget.ProgressBar booklibraryuiMiniplayerProgressTop;
    public final android.widget.LinearLayout booklibraryuiMiniplayerContent;
    public final android.widget.ImageView booklibraryuiMiniplayerCover;
    public final android.widget.TextView booklibraryuiMiniplayerTitle;
    public final android.widget.TextView booklibraryuiMiniplayerRemaining;
    /**
     * ImageButton, not Button: a plain Button under this id would throw ClassCastException on
     * assignment.
     */
    public final android.widget.ImageButton booklibraryuiMiniplayerPlayButton;
    public final android.widget.ProgressBar booklibraryuiMiniplayerProgressBottom;

    private BooklibraryuiMiniplayerBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // Each lookup is plain, so a missing id leaves that field null and construction goes on.
        this.booklibraryuiMiniplayerProgressTop = rootView.findViewById(R.id.booklibraryui_miniplayer_progress_top);
        this.booklibraryuiMiniplayerContent = rootView.findViewById(R.id.booklibraryui_miniplayer_content);
        this.booklibraryuiMiniplayerCover = rootView.findViewById(R.id.booklibraryui_miniplayer_cover);
        // The title and remaining-time fields are both TextViews, distinguished only by id.
        this.booklibraryuiMiniplayerTitle = rootView.findViewById(R.id.booklibraryui_miniplayer_title);
        this.booklibraryuiMiniplayerRemaining = rootView.findViewById(R.id.booklibraryui_miniplayer_remaining);
        this.booklibraryuiMiniplayerPlayButton = rootView.findViewById(R.id.booklibraryui_miniplayer_play_button);
        this.booklibraryuiMiniplayerProgressBottom = rootView.findViewById(R.id.booklibraryui_miniplayer_progress_bottom);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiMiniplayerBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes from the XML are ignored and the view is
        // not attached.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiMiniplayerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot false keeps the returned view as the miniplayer root, which bind casts.
        View root = inflater.inflate(R.layout.booklibraryui_miniplayer, parent, false);
        if (attachToParent) {
            // Throws NullPointerException if asked to attach to a null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiMiniplayerBinding bind(View rootView) {
        if (rootView == null) {
            // A miniplayer include missing from the main layout leads here, because findViewById
            // returns null.
            throw new NullPointerException("Missing the root view of booklibraryui_miniplayer");
        }
        // Only a LinearLayout root passes; anything else throws ClassCastException.
        return new BooklibraryuiMiniplayerBinding((android.widget.LinearLayout) rootView);
    }
}
