// View binding of res/layout/booklibraryui_playlist_track_item.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Looks up the row's child views once, when the binding is built, so callers reach them through
 * fields instead of calling findViewById again.
 */
public final class BooklibraryuiPlaylistTrackItemBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.ImageView booklibraryuiPlaylistTrackDragHandle;
    public final android.widget.ImageView booklibraryuiPlaylistTrackCover;
    public final android.widget.TextView booklibraryuiPlaylistTrackTitle;
    public final android.widget.TextView booklibraryuiPlaylistTrackArtist;
    public final android.widget.ImageButton booklibraryuiPlaylistTrackDeleteButton;

    /**
     * Private, so instances come only from bind, which checks the root for null and casts it
     * first. findViewById searches the whole subtree, and a field is null if the layout has no
     * view with that id.
     */
    private BooklibraryuiPlaylistTrackItemBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.booklibraryuiPlaylistTrackDragHandle = rootView.findViewById(R.id.booklibraryui_playlist_track_drag_handle);
        this.booklibraryuiPlaylistTrackCover = rootView.findViewById(R.id.booklibraryui_playlist_track_cover);
        this.booklibraryuiPlaylistTrackTitle = rootView.findViewById(R.id.booklibraryui_playlist_track_title);
        this.booklibraryuiPlaylistTrackArtist = rootView.findViewById(R.id.booklibraryui_playlist_track_artist);
        this.booklibraryuiPlaylistTrackDeleteButton = rootView.findViewById(R.id.booklibraryui_playlist_track_delete_button);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the inflated root gets no layout params from a container.
     */
    public static BooklibraryuiPlaylistTrackItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false even when attaching, so the parent only supplies layout
     * params. The view is added afterwards by addView, which throws on a null parent when
     * attachToParent is true.
     */
    public static BooklibraryuiPlaylistTrackItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_playlist_track_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiPlaylistTrackItemBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_playlist_track_item");
        }
        // The cast throws ClassCastException if the root is not a LinearLayout.
        return new BooklibraryuiPlaylistTrackItemBinding((android.widget.LinearLayout) rootView);
    }
}
