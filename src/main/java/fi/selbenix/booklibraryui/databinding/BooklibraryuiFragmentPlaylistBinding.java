// View binding of res/layout/booklibraryui_fragment_playlist.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the playlist fragment layout, whose root is a ConstraintLayout, holding an action bar and
 * a RecyclerView.
 */
public final class BooklibraryuiFragmentPlaylistBinding {
    /**
     * Unlike most bindings in this package, the root here is a ConstraintLayout, and getRoot and
     * bind use that type.
     */
    private final androidx.constraintlayout.widget.ConstraintLayout rootView;
    public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;
    public final androidx.recyclerview.widget.RecyclerView booklibraryuiPlaylistRecyclerView;

    private BooklibraryuiFragmentPlaylistBinding(androidx.constraintlayout.widget.ConstraintLayout rootView) {
        this.rootView = rootView;
        this.booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(rootView.findViewById(R.id.booklibrary_custom_action_bar));
        // A missing id leaves this field null, and a view that is not a RecyclerView throws
        // ClassCastException on assignment.
        this.booklibraryuiPlaylistRecyclerView = rootView.findViewById(R.id.booklibraryui_playlist_recycler_view);
    }

    public androidx.constraintlayout.widget.ConstraintLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiFragmentPlaylistBinding inflate(LayoutInflater inflater) {
        // Without a parent, the XML root's layout_ attributes are ignored and the view is left
        // unattached.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiFragmentPlaylistBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot false keeps the returned view as the ConstraintLayout root; the parent, if
        // given, supplies only layout params.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_playlist, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiFragmentPlaylistBinding bind(View rootView) {
        if (rootView == null) {
            // Reports a null root by layout name, before the constructor would fail at
            // findViewById.
            throw new NullPointerException("Missing the root view of booklibraryui_fragment_playlist");
        }
        // A root that is not a ConstraintLayout, such as a LinearLayout from another layout,
        // throws ClassCastException here.
        return new BooklibraryuiFragmentPlaylistBinding((androidx.constraintlayout.widget.ConstraintLayout) rootView);
    }
}
