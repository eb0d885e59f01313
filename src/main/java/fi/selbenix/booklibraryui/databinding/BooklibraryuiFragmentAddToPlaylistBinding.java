// View binding of res/layout/booklibraryui_fragment_add_to_playlist.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the add-to-playlist screen: an included action bar, bound through its own binding class,
 * and a RecyclerView.
 */
public final class BooklibraryuiFragmentAddToPlaylistBinding {
    private final android.widget.LinearLayout rootView;
    /**
     * The field name drops the "ui" that appears in the other ids and matches
     * R.id.booklibrary_custom_action_bar, which the fragment bindings here share.
     */
    public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;
    public final androidx.recyclerview.widget.RecyclerView booklibraryuiAddToPlaylistRecyclerView;

    private BooklibraryuiFragmentAddToPlaylistBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // If the action bar include is missing, findViewById returns null and the nested bind
        // throws NullPointerException. Binding this screen therefore fails before the RecyclerView
        // lookup runs.
        this.booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(rootView.findViewById(R.id.booklibrary_custom_action_bar));
        // The list field is found from the root and stays null if its id is absent. A caller must
        // still give it a layout manager and an adapter.
        this.booklibraryuiAddToPlaylistRecyclerView = rootView.findViewById(R.id.booklibraryui_add_to_playlist_recycler_view);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiFragmentAddToPlaylistBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiFragmentAddToPlaylistBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot false keeps the inflated LinearLayout as the return value for bind. The
        // optional attach follows as a separate step.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_add_to_playlist, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiFragmentAddToPlaylistBinding bind(View rootView) {
        // Only the root is null-checked here. Nested parts are checked inside their own bind
        // calls, made from the constructor.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_fragment_add_to_playlist");
        }
        return new BooklibraryuiFragmentAddToPlaylistBinding((android.widget.LinearLayout) rootView);
    }
}
