// View binding of res/layout/booklibraryui_action_bar_title.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Views of the title action bar, all found once under the root LinearLayout: a back button, the
 * title, a delete-mode text button and two image buttons.
 */
public final class BooklibraryuiActionBarTitleBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.ImageButton backButton;
    public final android.widget.TextView booklibraryuiActionBarTitle;
    public final android.widget.TextView booklibraryuiActionBarDeleteModeButton;
    public final android.widget.ImageButton booklibraryuiActionBarRightButton;
    public final android.widget.ImageButton booklibraryuiActionBarBookActionsButton;

    private BooklibraryuiActionBarTitleBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // Uses the same R.id.backButton id as BooklibraryuiActionBarPlaylistBinding.
        this.backButton = rootView.findViewById(R.id.backButton);
        this.booklibraryuiActionBarTitle = rootView.findViewById(R.id.booklibraryui_action_bar_title);
        // The delete-mode control is a TextView, unlike the two image buttons that follow.
        this.booklibraryuiActionBarDeleteModeButton = rootView.findViewById(R.id.booklibraryui_action_bar_delete_mode_button);
        this.booklibraryuiActionBarRightButton = rootView.findViewById(R.id.booklibraryui_action_bar_right_button);
        // Any id missing from the layout leaves its field null rather than making bind fail.
        this.booklibraryuiActionBarBookActionsButton = rootView.findViewById(R.id.booklibraryui_action_bar_book_actions_button);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Without a parent, the root gets no layout params from a container.
     */
    public static BooklibraryuiActionBarTitleBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiActionBarTitleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates unattached and adds afterwards; a null parent with attachToParent true throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.booklibraryui_action_bar_title, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiActionBarTitleBinding bind(View rootView) {
        // Rejects a null root, and the cast below rejects a root that is not a LinearLayout.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_action_bar_title");
        }
        return new BooklibraryuiActionBarTitleBinding((android.widget.LinearLayout) rootView);
    }
}
