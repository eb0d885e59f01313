// View binding of res/layout/booklibraryui_detail_music_item.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds one music item row with four views, cover, title, artist and duration, found once so
 * callers fill the row by field access.
 */
public final class BooklibraryuiDetailMusicItemBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.ImageView booklibraryuiDetailMusicItemCover;
    public final android.widget.TextView booklibraryuiDetailMusicItemTitle;
    public final android.widget.TextView booklibraryuiDetailMusicItemArtist;
    public final android.widget.TextView booklibraryuiDetailMusicItemDuration;

    /**
     * All four lookups start at the LinearLayout root. An id missing from the layout leaves its
     * field null instead of throwing, and the failure then appears where that field is first used.
     */
    private BooklibraryuiDetailMusicItemBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.booklibraryuiDetailMusicItemCover = rootView.findViewById(R.id.booklibraryui_detail_music_item_cover);
        this.booklibraryuiDetailMusicItemTitle = rootView.findViewById(R.id.booklibraryui_detail_music_item_title);
        this.booklibraryuiDetailMusicItemArtist = rootView.findViewById(R.id.booklibraryui_detail_music_item_artist);
        this.booklibraryuiDetailMusicItemDuration = rootView.findViewById(R.id.booklibraryui_detail_music_item_duration);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiDetailMusicItemBinding inflate(LayoutInflater inflater) {
        // Delegates with a null parent and attachToParent false. The result is a detached row that
        // has no layout params from a container.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiDetailMusicItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches, so the call returns the row root that bind needs. A true
        // attachToParent with a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.booklibraryui_detail_music_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiDetailMusicItemBinding bind(View rootView) {
        // Only the root is null-checked. A root that is not a LinearLayout fails at the cast with
        // ClassCastException.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_detail_music_item");
        }
        return new BooklibraryuiDetailMusicItemBinding((android.widget.LinearLayout) rootView);
    }
}
