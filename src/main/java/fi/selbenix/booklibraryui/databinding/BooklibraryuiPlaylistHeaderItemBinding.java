// View binding of res/layout/booklibraryui_playlist_header_item.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the playlist header: a cover, an editable title, an info text, listen, download and delete
 * buttons, and a progress bar, all under a LinearLayout root.
 */
public final class BooklibraryuiPlaylistHeaderItemBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.ImageView booklibraryuiPlaylistHeaderCover;
    /**
     * Typed as EditText, so the layout must use EditText or a subclass here; a plain TextView
     * would throw ClassCastException on assignment.
     */
    public final android.widget.EditText booklibraryuiPlaylistHeaderTitle;
    public final android.widget.TextView booklibraryuiPlaylistHeaderInfo;
    /**
     * The three buttons share the Button type and are told apart only by id.
     */
    public final android.widget.Button booklibraryuiPlaylistHeaderListenButton;
    public final android.widget.Button booklibraryuiPlaylistHeaderDownloadButton;
    public final android.widget.Button booklibraryuiPlaylistHeaderDeleteButton;
    public final android.widget.ProgressBar booklibraryuiPlaylistHeaderProgress;

    private BooklibraryuiPlaylistHeaderItemBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // All seven lookups are plain: a missing id leaves its field null, and no exception comes
        // from absence alone.
        this.booklibraryuiPlaylistHeaderCover = rootView.findViewById(R.id.booklibraryui_playlist_header_cover);
        // The generic findViewById result is cast to EditText at this assignment; this is where a
        // type mismatch in the layout would fail.
        this.booklibraryuiPlaylistHeaderTitle = rootView.findViewById(R.id.booklibraryui_playlist_header_title);
        this.booklibraryuiPlaylistHeaderInfo = rootView.findViewById(R.id.booklibraryui_playlist_header_info);
        this.booklibraryuiPlaylistHeaderListenButton = rootView.findViewById(R.id.booklibraryui_playlist_header_listen_button);
        this.booklibraryuiPlaylistHeaderDownloadButton = rootView.findViewById(R.id.booklibraryui_playlist_header_download_button);
        this.booklibraryuiPlaylistHeaderDeleteButton = rootView.findViewById(R.id.booklibraryui_playlist_header_delete_button);
        // The progress bar is looked up last; failures from earlier lookups would already have
        // ended construction.
        this.booklibraryuiPlaylistHeaderProgress = rootView.findViewById(R.id.booklibraryui_playlist_header_progress);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiPlaylistHeaderItemBinding inflate(LayoutInflater inflater) {
        // A null parent drops the header's layout_ attributes from the XML and leaves the view
        // unattached.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiPlaylistHeaderItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated detached, so inflate returns the header root and not parent; parent, if given,
        // only lends layout params.
        View root = inflater.inflate(R.layout.booklibraryui_playlist_header_item, parent, false);
        if (attachToParent) {
            // Calling with attachToParent true and a null parent throws NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiPlaylistHeaderItemBinding bind(View rootView) {
        if (rootView == null) {
            // A null root is reported with the layout's name before the constructor would fail on
            // it.
            throw new NullPointerException("Missing the root view of booklibraryui_playlist_header_item");
        }
        // The root must be a LinearLayout, or this cast throws ClassCastException.
        return new BooklibraryuiPlaylistHeaderItemBinding((android.widget.LinearLayout) rootView);
    }
}
