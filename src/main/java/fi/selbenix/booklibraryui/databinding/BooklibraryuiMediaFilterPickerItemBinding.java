// View binding of res/layout/booklibraryui_media_filter_picker_item.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds one filter picker row: a top divider, an icon, a label and a count. The library binding
 * binds this row from its included view.
 */
public final class BooklibraryuiMediaFilterPickerItemBinding {
    private final android.widget.LinearLayout rootView;
    /**
     * Typed as plain View, so any view type under this id is accepted; only its absence leaves the
     * field null.
     */
    public final android.view.View booklibraryuiFilterItemTopDivider;
    public final android.widget.ImageView booklibraryuiFilterItemIcon;
    public final android.widget.TextView booklibraryuiFilterItem;
    public final android.widget.TextView booklibraryuiFilterItemCount;

    private BooklibraryuiMediaFilterPickerItemBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // Each lookup runs once here. For the fields below, a missing id gives null, and a view of
        // the wrong type throws ClassCastException.
        this.booklibraryuiFilterItemTopDivider = rootView.findViewById(R.id.booklibraryui_filter_item_top_divider);
        this.booklibraryuiFilterItemIcon = rootView.findViewById(R.id.booklibraryui_filter_item_icon);
        // The label and the count are both TextViews, told apart only by their ids.
        this.booklibraryuiFilterItem = rootView.findViewById(R.id.booklibraryui_filter_item);
        this.booklibraryuiFilterItemCount = rootView.findViewById(R.id.booklibraryui_filter_item_count);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiMediaFilterPickerItemBinding inflate(LayoutInflater inflater) {
        // Passes no parent, so layout_ attributes on the row's XML root are discarded.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiMediaFilterPickerItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated detached so that inflate returns the row's own root; a given parent only
        // supplies layout params.
        View root = inflater.inflate(R.layout.booklibraryui_media_filter_picker_item, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiMediaFilterPickerItemBinding bind(View rootView) {
        if (rootView == null) {
            // When the library layout lacks this row's include, its findViewById returns null and
            // construction of the library binding fails here.
            throw new NullPointerException("Missing the root view of booklibraryui_media_filter_picker_item");
        }
        // The row's root must be a LinearLayout, or the cast throws ClassCastException.
        return new BooklibraryuiMediaFilterPickerItemBinding((android.widget.LinearLayout) rootView);
    }
}
