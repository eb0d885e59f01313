// View binding of res/layout/booklibraryui_custom_action_bar.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the action bar layout, whose LinearLayout root holds one FrameLayout. The fragment
 * bindings below reach an included copy of it through bind, not inflate.
 */
public final class BooklibraryuiCustomActionBarBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.FrameLayout booklibraryuiCustomActionBar;

    private BooklibraryuiCustomActionBarBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // The frame is the only exposed child. If its id is missing from the layout, this field
        // stays null and nothing fails here.
        this.booklibraryuiCustomActionBar = rootView.findViewById(R.id.booklibraryui_custom_action_bar);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiCustomActionBarBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiCustomActionBarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attachment is kept separate from inflation so that bind always gets the LinearLayout
        // root rather than the parent.
        View root = inflater.inflate(R.layout.booklibraryui_custom_action_bar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiCustomActionBarBinding bind(View rootView) {
        // When an including screen's findViewById finds no action bar include, it passes null, and
        // binding fails here with this message.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_custom_action_bar");
        }
        return new BooklibraryuiCustomActionBarBinding((android.widget.LinearLayout) rootView);
    }
}
