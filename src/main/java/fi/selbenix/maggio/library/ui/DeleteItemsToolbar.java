package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.TextView;

import com.timesunion.newsapp.R;

/**
 * The bar under a grid of items that switches the grid into delete mode. In its inactive state it
 * shows the title (e.g. "Delete issues"); tapping it activates delete mode, where the bar shows
 * the Delete, Select all and Done buttons. Delete is enabled only while some item is selected.
 */
public class DeleteItemsToolbar {

    public interface Listener {
        void onItemDeletionModeActivated();

        void onDeleteButton();

        void onSelectButton();

        void onDone();
    }

    private final View mToolbar;
    private final View mInactiveView;
    private final View mActiveView;
    private final Listener mListener;
    private final View mDeleteButton;
    private final View mSelectButton;
    private boolean mActive = false;

    public DeleteItemsToolbar(View toolbar, View inactiveView, View activeView, String title, Listener listener) {
        mToolbar = toolbar;
        mInactiveView = inactiveView;
        mActiveView = activeView;
        mListener = listener;

        TextView titleView = inactiveView.findViewById(R.id.m_delete_items_title);
        if (titleView != null) {
            titleView.setText(title);
        }
        mDeleteButton = activeView.findViewById(R.id.m_delete_items_delete_button);
        mSelectButton = activeView.findViewById(R.id.m_delete_items_select_button);
        View doneButton = activeView.findViewById(R.id.m_delete_items_done_button);

        inactiveView.setOnClickListener(v -> activate());
        if (mDeleteButton != null) {
            mDeleteButton.setOnClickListener(v -> mListener.onDeleteButton());
        }
        if (mSelectButton != null) {
            mSelectButton.setOnClickListener(v -> mListener.onSelectButton());
        }
        if (doneButton != null) {
            doneButton.setOnClickListener(v -> close());
        }
        showState();
        update(false);
    }

    public boolean isActive() {
        return mActive;
    }

    private void activate() {
        if (mActive) {
            return;
        }
        mActive = true;
        showState();
        update(false);
        mListener.onItemDeletionModeActivated();
    }

    /**
     * Leaves delete mode; does nothing when it is not active.
     */
    public void close() {
        if (!mActive) {
            return;
        }
        mActive = false;
        showState();
        mListener.onDone();
    }

    /**
     * Enables the Delete button when some item is selected.
     */
    public void update(boolean hasSelectedItems) {
        if (mDeleteButton != null) {
            mDeleteButton.setEnabled(hasSelectedItems);
            mDeleteButton.setAlpha(hasSelectedItems ? 1f : 0.4f);
        }
    }

    public void setSelectAllEnabled(boolean enabled) {
        if (mSelectButton != null) {
            mSelectButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public int getHeight() {
        return mToolbar.getHeight();
    }

    private void showState() {
        mInactiveView.setVisibility(mActive ? View.GONE : View.VISIBLE);
        mActiveView.setVisibility(mActive ? View.VISIBLE : View.GONE);
    }
}
