// View binding of res/layout/booklibraryui_podcast_episode_item.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Gives typed access to the episode row's cover image and its title and info texts, each found by
 * id once when the binding is built.
 */
public final class BooklibraryuiPodcastEpisodeItemBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.ImageView booklibraryuiPodcastEpisodeCover;
    public final android.widget.TextView booklibraryuiPodcastEpisodeTitle;
    public final android.widget.TextView booklibraryuiPodcastEpisodeInfo;

    /**
     * Reached only through bind. Each lookup searches the root's whole subtree, and its field
     * stays null when no view carries that id.
     */
    private BooklibraryuiPodcastEpisodeItemBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.booklibraryuiPodcastEpisodeCover = rootView.findViewById(R.id.booklibraryui_podcast_episode_cover);
        this.booklibraryuiPodcastEpisodeTitle = rootView.findViewById(R.id.booklibraryui_podcast_episode_title);
        this.booklibraryuiPodcastEpisodeInfo = rootView.findViewById(R.id.booklibraryui_podcast_episode_info);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiPodcastEpisodeItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToRoot false, the inflater returns the item's own root rather than the parent,
     * and bind needs that root to cast. Attaching is then done by addView, which needs a non-null
     * parent when attachToParent is true.
     */
    public static BooklibraryuiPodcastEpisodeItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_podcast_episode_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks for null before the cast, because casting null succeeds and the constructor would
     * then fail on findViewById without naming the layout.
     */
    public static BooklibraryuiPodcastEpisodeItemBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_podcast_episode_item");
        }
        return new BooklibraryuiPodcastEpisodeItemBinding((android.widget.LinearLayout) rootView);
    }
}
