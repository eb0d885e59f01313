// View binding of res/layout/booklibraryui_book_detail_item.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Views of one detail row: a title label and its value text, found once under the root
 * LinearLayout.
 */
public final class BooklibraryuiBookDetailItemBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.TextView booklibraryuiBookDetailItemTitle;
    public final android.widget.TextView booklibraryuiBookDetailItemValue;

    private BooklibraryuiBookDetailItemBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // A missing id leaves its field null; nothing here checks the lookups.
        this.booklibraryuiBookDetailItemTitle = rootView.findViewById(R.id.booklibraryui_book_detail_item_title);
        this.booklibraryuiBookDetailItemValue = rootView.findViewById(R.id.booklibraryui_book_detail_item_value);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The root gets no layout params from a parent and is not attached.
     */
    public static BooklibraryuiBookDetailItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiBookDetailItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates with parent only for layout params and adds afterwards; a null parent with
        // attachToParent true throws NullPointerException.
        View root = inflater.inflate(R.layout.booklibraryui_book_detail_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiBookDetailItemBinding bind(View rootView) {
        // A null root fails with the layout's name; a root that is not a LinearLayout fails the
        // cast below.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_book_detail_item");
        }
        return new BooklibraryuiBookDetailItemBinding((android.widget.LinearLayout) rootView);
    }
}
