// View binding of res/layout/booklibraryui_segmented_control_radio_button.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * The layout is a single RadioButton, so the root is the only view this binding exposes.
 */
public final class BooklibraryuiSegmentedControlRadioButtonBinding {
    private final android.widget.RadioButton rootView;

    /**
     * Nothing is looked up here, so the null check in bind is the only guard against a null root.
     */
    private BooklibraryuiSegmentedControlRadioButtonBinding(android.widget.RadioButton rootView) {
        this.rootView = rootView;
    }

    public android.widget.RadioButton getRoot() {
        return rootView;
    }

    /**
     * With no parent, inflation applies no container layout params to the button.
     */
    public static BooklibraryuiSegmentedControlRadioButtonBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiSegmentedControlRadioButtonBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attaching is kept out of the inflater so that the button, not the parent, is what gets
        // bound. addView then attaches it when asked.
        View root = inflater.inflate(R.layout.booklibraryui_segmented_control_radio_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiSegmentedControlRadioButtonBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_segmented_control_radio_button");
        }
        return new BooklibraryuiSegmentedControlRadioButtonBinding((android.widget.RadioButton) rootView);
    }
}
