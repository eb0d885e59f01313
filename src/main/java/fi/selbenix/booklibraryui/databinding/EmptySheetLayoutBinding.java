// View binding of res/layout/empty_sheet_layout.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds only the root LinearLayout; the layout contributes no child views to this class.
 */
public final class EmptySheetLayoutBinding {
    private final android.widget.LinearLayout rootView;

    private EmptySheetLayoutBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static EmptySheetLayoutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent gives layout params during inflation, but the inflater does not attach the view.
     * addView does that afterwards and throws on a null parent when attachToParent is true.
     */
    public static EmptySheetLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.empty_sheet_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static EmptySheetLayoutBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of empty_sheet_layout");
        }
        // A non-null root that is not a LinearLayout fails this cast with ClassCastException.
        return new EmptySheetLayoutBinding((android.widget.LinearLayout) rootView);
    }
}
