// View binding of res/layout/audiobooks_sheet_list_item.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of one sheet list item, looked up once when bound, so callers read fields
 * instead of calling findViewById.
 */
public final class AudiobooksSheetListItemBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.TextView sheetListItemText;
    public final android.widget.LinearLayout sheetListItem;

    private AudiobooksSheetListItemBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.sheetListItemText = rootView.findViewById(R.id.sheet_list_item_text);
        // The root LinearLayout is itself the list item, so sheetListItem and getRoot() return the
        // same object.
        this.sheetListItem = rootView;
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static AudiobooksSheetListItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static AudiobooksSheetListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The view is inflated unattached and then added, so it takes layout params from parent
        // while the caller decides whether to attach; attachToParent with a null parent throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.audiobooks_sheet_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AudiobooksSheetListItemBinding bind(View rootView) {
        if (rootView == null) {
            // A null root is rejected; a root that is not a LinearLayout fails the cast.
            throw new NullPointerException("Missing the root view of audiobooks_sheet_list_item");
        }
        return new AudiobooksSheetListItemBinding((android.widget.LinearLayout) rootView);
    }
}
