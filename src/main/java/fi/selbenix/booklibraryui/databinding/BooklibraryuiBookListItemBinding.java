// View binding of res/layout/booklibraryui_book_list_item.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Views of a book list row: the cover in its positioning container with two overlays and a
 * selection overlay, the title and author, four read and listen image buttons, and a rating row
 * with an icon and a label.
 */
public final class BooklibraryuiBookListItemBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.FrameLayout booklibraryuiBookListItemCoverPositioningContainer;
    public final android.widget.ImageView bookListItemCover;
    /**
     * The included layouts are held as their own bindings, not as plain views, so their root views
     * are reached through getRoot().
     */
    public final BooklibraryuiBookCoverOverlayBinding booklibraryBookCoverOverlay;
    public final BooklibraryuiProgressOverlayBinding booklibraryuiProgressOverlay;
    /**
     * Declared as a plain View, so callers can use only View methods on it.
     */
    public final android.view.View booklibraryuiBookListItemCoverSelectedOverlay;
    public final android.widget.LinearLayout bookListTitleContainer;
    public final android.widget.TextView bookListItemTitle;
    public final android.widget.TextView bookListItemAuthor;
    public final android.widget.ImageView bookListReadButton;
    public final android.widget.ImageView bookListReadDiskButton;
    public final android.widget.ImageView bookListListenButton;
    public final android.widget.ImageView bookListListenDiskButton;
    public final android.widget.LinearLayout booklibraryuiBookListItemRatingContainer;
    public final android.widget.ImageView booklibraryuiBookListItemRatingIcon;
    public final android.widget.TextView booklibraryuiBookListItemRatingLabel;

    private BooklibraryuiBookListItemBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.booklibraryuiBookListItemCoverPositioningContainer = rootView.findViewById(R.id.booklibraryui_book_list_item_cover_positioning_container);
        this.bookListItemCover = rootView.findViewById(R.id.bookListItemCover);
        // Nested bindings are built eagerly. If either include id is missing, findViewById returns
        // null and the nested bind throws NullPointerException, which fails the whole row bind,
        // while the plain view fields would just stay null.
        this.booklibraryBookCoverOverlay = BooklibraryuiBookCoverOverlayBinding.bind(rootView.findViewById(R.id.booklibrary_book_cover_overlay));
        this.booklibraryuiProgressOverlay = BooklibraryuiProgressOverlayBinding.bind(rootView.findViewById(R.id.booklibraryui_progress_overlay));
        this.booklibraryuiBookListItemCoverSelectedOverlay = rootView.findViewById(R.id.booklibraryui_book_list_item_cover_selected_overlay);
        // The title container is a LinearLayout field of its own, separate from the title and
        // author TextViews inside it.
        this.bookListTitleContainer = rootView.findViewById(R.id.bookListTitleContainer);
        this.bookListItemTitle = rootView.findViewById(R.id.bookListItemTitle);
        this.bookListItemAuthor = rootView.findViewById(R.id.bookListItemAuthor);
        // Each of the four read and listen buttons has its own field, so callers set their
        // visibility or listeners one by one.
        this.bookListReadButton = rootView.findViewById(R.id.bookListReadButton);
        this.bookListReadDiskButton = rootView.findViewById(R.id.bookListReadDiskButton);
        this.bookListListenButton = rootView.findViewById(R.id.bookListListenButton);
        this.bookListListenDiskButton = rootView.findViewById(R.id.bookListListenDiskButton);
        // The rating container, icon and label are separate fields, so a caller can hide the whole
        // container or change only the icon or label.
        this.booklibraryuiBookListItemRatingContainer = rootView.findViewById(R.id.booklibraryuiBookListItemRatingContainer);
        this.booklibraryuiBookListItemRatingIcon = rootView.findViewById(R.id.booklibraryuiBookListItemRatingIcon);
        this.booklibraryuiBookListItemRatingLabel = rootView.findViewById(R.id.booklibraryuiBookListItemRatingLabel);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Without a parent the row root gets no layout params; callers putting it in a list have to
     * attach it themselves.
     */
    public static BooklibraryuiBookListItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiBookListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so that parent only supplies layout params; attachToParent with a
        // null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.booklibraryui_book_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiBookListItemBinding bind(View rootView) {
        // A null root fails here; a non-null root with a missing include fails later in the
        // constructor, in the nested bind.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_book_list_item");
        }
        // The cast requires the row's root to be a LinearLayout; any other root throws
        // ClassCastException.
        return new BooklibraryuiBookListItemBinding((android.widget.LinearLayout) rootView);
    }
}
