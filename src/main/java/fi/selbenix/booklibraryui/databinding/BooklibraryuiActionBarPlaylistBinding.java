// View binding of res/layout/booklibraryui_action_bar_playlist.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Views of the playlist action bar: a back button and cancel and edit text buttons, found by id
 * under the root LinearLayout.
 */
public final class BooklibraryuiActionBarPlaylistBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.ImageButton backButton;
    public final android.widget.TextView booklibraryuiActionBarPlaylistCancelButton;
    public final android.widget.TextView booklibraryuiActionBarPlaylistEditButton;

    private BooklibraryuiActionBarPlaylistBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // The lookups are not checked, so a layout without one of these ids leaves that field null
        // instead of failing here.
        this.backButton = rootView.findViewById(R.id.backButton);
        this.booklibraryuiActionBarPlaylistCancelButton = rootView.findViewById(R.id.booklibraryui_action_bar_playlist_cancel_button);
        this.booklibraryuiActionBarPlaylistEditButton = rootView.findViewById(R.id.booklibraryui_action_bar_playlist_edit_button);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent without attaching, so the root gets no layout params from a parent.
     */
    public static BooklibraryuiActionBarPlaylistBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiActionBarPlaylistBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_action_bar_playlist, parent, false);
        // parent has to be non-null when attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiActionBarPlaylistBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_action_bar_playlist");
        }
        // The cast requires the layout's root to be a LinearLayout; any other root throws
        // ClassCastException.
        return new BooklibraryuiActionBarPlaylistBinding((android.widget.LinearLayout) rootView);
    }
}
