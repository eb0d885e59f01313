// View binding of res/layout/booklibraryui_podcast_header_item.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Wraps the podcast header's root together with its cover image, title text and description text,
 * each looked up by id when bound.
 */
public final class BooklibraryuiPodcastHeaderItemBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.ImageView booklibraryuiPodcastHeaderCover;
    public final android.widget.TextView booklibraryuiPodcastHeaderTitle;
    public final android.widget.TextView booklibraryuiPodcastHeaderDescription;

    /**
     * Only bind calls this. The lookups go through findViewById over the whole tree, so a missing
     * id leaves that field null instead of failing here.
     */
    private BooklibraryuiPodcastHeaderItemBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.booklibraryuiPodcastHeaderCover = rootView.findViewById(R.id.booklibraryui_podcast_header_cover);
        this.booklibraryuiPodcastHeaderTitle = rootView.findViewById(R.id.booklibraryui_podcast_header_title);
        this.booklibraryuiPodcastHeaderDescription = rootView.findViewById(R.id.booklibraryui_podcast_header_description);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so no container's layout params are applied to the root.
     */
    public static BooklibraryuiPodcastHeaderItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiPodcastHeaderItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the inflater hands back the header's own root. Adding it to
        // the parent comes afterwards, and only when asked.
        View root = inflater.inflate(R.layout.booklibraryui_podcast_header_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiPodcastHeaderItemBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_podcast_header_item");
        }
        // Throws ClassCastException when the given root is not a LinearLayout, for example a view
        // inflated from another layout.
        return new BooklibraryuiPodcastHeaderItemBinding((android.widget.LinearLayout) rootView);
    }
}
