// View binding of res/layout/booklibraryui_fragment_library.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the library fragment: an action bar, a segmented control, a filter picker row, the book
 * list, an empty-state group, a loading spinner, an error overlay and edit-mode buttons. Each
 * field is set once, in the constructor.
 */
public final class BooklibraryuiFragmentLibraryBinding {
    private final android.widget.LinearLayout rootView;
    public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;
    public final android.widget.FrameLayout booklibraryuiLibraryContent;
    public final BooklibraryuiSegmentedControlBinding fragmentLibraryBookType;
    public final BooklibraryuiMediaFilterPickerItemBinding booklibraryuiMediaFilterPickerItem;
    public final BooklibraryuiBookListViewBinding booklibraryBookListView;
    public final android.widget.LinearLayout booklibraryuiLibraryEmptyContainer;
    public final android.widget.TextView booklibraryuiLibraryEmptyDescription;
    public final android.widget.Button booklibraryuiLibraryEmptyButton;
    public final BooklibraryuiLoadingSpinnerBinding booklibraryuiLibraryLoading;
    public final BooklibraryuiLoadingErrorOverlayBinding booklibraryuiLibraryLoadingError;
    public final android.widget.LinearLayout booklibraryuiEditModeButtonContainer;
    public final android.widget.Button booklibraryuiEditModeSelectAllButton;
    public final android.widget.Button booklibraryuiEditModeDeleteButton;

    /**
     * Lookups run top to bottom. The filter picker, spinner and error overlay binds throw when
     * their view is missing, which aborts construction. A missing plain view only leaves its field
     * null.
     */
    private BooklibraryuiFragmentLibraryBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(rootView.findViewById(R.id.booklibrary_custom_action_bar));
        // The generic findViewById result is cast on assignment, so a view of another type here
        // throws ClassCastException.
        this.booklibraryuiLibraryContent = rootView.findViewById(R.id.booklibraryui_library_content);
        this.fragmentLibraryBookType = BooklibraryuiSegmentedControlBinding.bind(rootView.findViewById(R.id.fragmentLibraryBookType));
        // MediaFilterPickerItemBinding.bind rejects a null view and casts it to LinearLayout; its
        // four child fields are plain lookups and may each be null.
        this.booklibraryuiMediaFilterPickerItem = BooklibraryuiMediaFilterPickerItemBinding.bind(rootView.findViewById(R.id.booklibraryui_media_filter_picker_item));
        this.booklibraryBookListView = BooklibraryuiBookListViewBinding.bind(rootView.findViewById(R.id.booklibrary_book_list_view));
        // The empty-state container, its description and its button are looked up directly from
        // the root, not through a sub-binding; each may be null if its id is absent.
        this.booklibraryuiLibraryEmptyContainer = rootView.findViewById(R.id.booklibraryui_library_empty_container);
        this.booklibraryuiLibraryEmptyDescription = rootView.findViewById(R.id.booklibraryui_library_empty_description);
        this.booklibraryuiLibraryEmptyButton = rootView.findViewById(R.id.booklibraryui_library_empty_button);
        // The spinner's included view must be a FrameLayout, and the error overlay's view below
        // must be a LinearLayout, matching the casts in their bind methods.
        this.booklibraryuiLibraryLoading = BooklibraryuiLoadingSpinnerBinding.bind(rootView.findViewById(R.id.booklibraryui_library_loading));
        this.booklibraryuiLibraryLoadingError = BooklibraryuiLoadingErrorOverlayBinding.bind(rootView.findViewById(R.id.booklibraryui_library_loading_error));
        // The edit-mode container and its two buttons are likewise plain lookups; a view with one
        // of these ids but another type throws ClassCastException.
        this.booklibraryuiEditModeButtonContainer = rootView.findViewById(R.id.booklibraryui_edit_mode_button_container);
        this.booklibraryuiEditModeSelectAllButton = rootView.findViewById(R.id.booklibraryui_edit_mode_select_all_button);
        this.booklibraryuiEditModeDeleteButton = rootView.findViewById(R.id.booklibraryui_edit_mode_delete_button);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiFragmentLibraryBinding inflate(LayoutInflater inflater) {
        // Passes a null parent, so layout_ attributes on the XML root are dropped and the view is
        // returned unattached.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiFragmentLibraryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching keeps the return value equal to the layout root; parent, if
        // any, is used only to build layout params.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_library, parent, false);
        if (attachToParent) {
            // If attachToParent is true, parent must not be null, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiFragmentLibraryBinding bind(View rootView) {
        if (rootView == null) {
            // A null root is reported here by layout name instead of failing inside the
            // constructor.
            throw new NullPointerException("Missing the root view of booklibraryui_fragment_library");
        }
        // Only a LinearLayout passes this cast.
        return new BooklibraryuiFragmentLibraryBinding((android.widget.LinearLayout) rootView);
    }
}
