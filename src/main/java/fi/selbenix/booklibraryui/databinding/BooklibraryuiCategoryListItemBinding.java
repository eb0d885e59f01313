// View binding of res/layout/booklibraryui_category_list_item.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Holds direct references to the five child views of one category list item, looked up once when
 * the binding is made, so callers read fields instead of searching the tree each time.
 */
public final class BooklibraryuiCategoryListItemBinding {
    private final android.widget.LinearLayout rootView;
    public final android.view.View booklibraryuiCategoryListItemTopDivider;
    public final android.widget.ImageView booklibraryuiCategoryListItemIcon;
    public final android.widget.TextView categoryListItem;
    public final android.widget.TextView categoryListItemArrow;
    public final android.view.View booklibraryuiCategoryListItemDivider;

    /**
     * Each findViewById call searches the whole tree under the root. An id missing from the layout
     * leaves its field null rather than failing here, so the error only shows up later where the
     * field is used.
     */
    private BooklibraryuiCategoryListItemBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.booklibraryuiCategoryListItemTopDivider = rootView.findViewById(R.id.booklibraryui_category_list_item_top_divider);
        this.booklibraryuiCategoryListItemIcon = rootView.findViewById(R.id.booklibraryui_category_list_item_icon);
        this.categoryListItem = rootView.findViewById(R.id.category_list_item);
        this.categoryListItemArrow = rootView.findViewById(R.id.category_list_item_arrow);
        this.booklibraryuiCategoryListItemDivider = rootView.findViewById(R.id.booklibraryui_category_list_item_divider);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiCategoryListItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, or addView throws
     * NullPointerException. The one-argument overload passes false, so it never reaches that call.
     */
    public static BooklibraryuiCategoryListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_category_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiCategoryListItemBinding bind(View rootView) {
        // Only the root is checked. Child fields are not checked, and the cast below throws
        // ClassCastException if the layout's root is not a LinearLayout.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_category_list_item");
        }
        return new BooklibraryuiCategoryListItemBinding((android.widget.LinearLayout) rootView);
    }
}
