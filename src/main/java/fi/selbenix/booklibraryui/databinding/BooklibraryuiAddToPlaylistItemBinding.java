// View binding of res/layout/booklibraryui_add_to_playlist_item.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Views of one add-to-playlist row: a cover image and a title, found once under the root
 * LinearLayout.
 */
public final class BooklibraryuiAddToPlaylistItemBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.ImageView booklibraryuiAddToPlaylistItemCover;
    public final android.widget.TextView booklibraryuiAddToPlaylistItemTitle;

    private BooklibraryuiAddToPlaylistItemBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // If an id is missing from the layout, findViewById returns null and the field stays null.
        this.booklibraryuiAddToPlaylistItemCover = rootView.findViewById(R.id.booklibraryui_add_to_playlist_item_cover);
        this.booklibraryuiAddToPlaylistItemTitle = rootView.findViewById(R.id.booklibraryui_add_to_playlist_item_title);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Gives a detached root with no layout params from a parent; the caller attaches it.
     */
    public static BooklibraryuiAddToPlaylistItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiAddToPlaylistItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the parent only supplies layout params; attachToParent with a
        // null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.booklibraryui_add_to_playlist_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiAddToPlaylistItemBinding bind(View rootView) {
        // A null root fails here with the layout's name in the message; a root of another type
        // fails the cast to LinearLayout.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_add_to_playlist_item");
        }
        return new BooklibraryuiAddToPlaylistItemBinding((android.widget.LinearLayout) rootView);
    }
}
