/*
 * Shows the downloaded issues in a grid under a header row and lets the user select issues and
 * delete them. A DownloadedIssuesLoader reports the list through onIssuesLoaded, which feeds both
 * the adapter and mIssues; the numbers in mSelectedPositions are indexes into mIssues. The
 * DeleteItemsToolbar drives delete mode through onItemDeletionModeActivated, onSelectButton,
 * onDeleteButton and onDone, and updateViews refreshes the toolbar and the grid after each
 * selection change. Progress broadcasts and the loader run only between onResume and onPause. A
 * global layout listener that re-registers itself keeps the card view's bottom margin matched to
 * whether the grid content fits on screen.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.timesunion.newsapp.R;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.editions.internal.ads.AdManagerHolder;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.catalog.MaggioIssueUriProvider;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.loader.DownloadedIssuesLoader;
import fi.selbenix.maggio.library.loader.IssueLoader;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;
import fi.selbenix.maggio.library.util.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class DownloadedIssuesFragment extends Fragment implements
        DeleteItemsToolbar.Listener,
        IssueViewHolderProvider,
        IssueLoader.IssueLoaderListener,
        DownloadedIssuesAdapter.SelectionDelegate, ScrollableFragment {

    public final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    public DownloadedIssuesAdapter mIssuesAdapter;
    public LocalBroadcastManager mBroadcastManager;
    /**
     * Gets this fragment as its target; registered in onResume and unregistered in onPause.
     */
    public final BroadcastReceiver mProgressChangeReceiver = new ProgressChangeHandler(this);

    public DeleteItemsToolbar mDeleteItemsToolbar;

    public boolean mInDeleteMode;
    /**
     * Indexes into mIssues, not adapter positions; cleared whenever delete mode starts or ends.
     */
    public final HashSet<Integer> mSelectedPositions = new HashSet<>();

    /**
     * A copy of the last list reported by the loader, used to turn selected positions back into
     * entries.
     */
    public List<CatalogEntry> mIssues = new ArrayList<>();
    public DownloadedIssuesLoader mDownloadedIssuesLoader;

    public TextView mEmptyText;
    public RecyclerView mGridView;
    public DynamicColumnsGridLayoutManager mLayoutManager;
    public IssueCallbacks mCallbacks;

    public View mCardView;

    public final AdManagerHolder mAdManagerHolder = AdManagerHolder.INSTANCE;
    /**
     * Null when the holder is not configured; deleteSelectedItems refuses to run in that case.
     */
    public final AdManager mAdManager = mAdManagerHolder.isConfigured() ? mAdManagerHolder.adManager() : null;

    public static DownloadedIssuesFragment newInstance() {
        DownloadedIssuesFragment fragment = new DownloadedIssuesFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * In delete mode a click toggles the position: with {0, 2} selected, clicking 2 leaves {0}.
     * Otherwise the host activity opens the issue; mCallbacks is null after onDetach.
     */
    private void onIssueClicked(View v, CatalogEntry entry, int position) {
        if (mInDeleteMode) {
            if (mSelectedPositions.contains(position)) {
                mSelectedPositions.remove(position);
            } else {
                mSelectedPositions.add(position);
            }
            updateViews();
        } else {
            mCallbacks.onIssueSelected(entry, v);
        }
    }

    private void deleteSelectedItems() {
        // getActivity() must be non-null here, so this only works while the fragment is attached.
        ContentResolver contentResolver = getActivity().getContentResolver();

        if (mAdManager == null) {
            // Checked before the loop, so a missing ad manager stops the whole deletion before any
            // issue is touched.
            throw new IllegalStateException("Ad manager is null");
        }

        // Delete
        ArrayList<CatalogEntry> toDelete = new ArrayList<>();
        // All positions are resolved to entries before the first delete, so every lookup reads the
        // same mIssues list; a position outside mIssues throws IndexOutOfBoundsException.
        for (int position : mSelectedPositions) {
            toDelete.add(mIssues.get(position));
        }
        for (CatalogEntry catalogEntry : toDelete) {
            // For each entry: delete the issue, log the event, clean its download directory, clear
            // its process state, then notify observers of its product tag.
            IssueDownloader.INSTANCE.deleteIssue(catalogEntry.getUuid());
            LibraryAnalytics.INSTANCE.write(
                    Event.create("Did delete issue dir")
                            .withAttribute("All", 0)
            );
            IssueDownloader.INSTANCE
                    .cleanIssueDownloadDir(getActivity(), catalogEntry.getGuid(), mAdManager);
            LibraryContract.RemoteIssues.clearProcessState(contentResolver,
                    MaggioIssueUriProvider.INSTANCE.uriForIssue(catalogEntry));

            Uri uri = LibraryContract.RemoteIssues.buildByProductTagUri(catalogEntry.getProductTag());
            // Observers of the product-tag URI are told to reload so the removed issue drops out
            // of their lists.
            contentResolver.notifyChange(uri, null, true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Leaving the tab closes the toolbar; updateViews does nothing until onCreateView has
        // created it.
        if (!isVisibleToUser && mDeleteItemsToolbar != null) {
            mDeleteItemsToolbar.close();
        }
        updateViews();
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement IssueCallbacks; otherwise attaching fails before
        // super.onAttach runs.
        if (activity instanceof IssueCallbacks) {
            mCallbacks = (IssueCallbacks) activity;
        } else {
            throw new IllegalStateException(activity + " does not implement " + IssueCallbacks.class);
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Created here so it exists before onCreateView calls refresh on it.
        mDownloadedIssuesLoader = new DownloadedIssuesLoader();
        mDownloadedIssuesLoader.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.m_fragment_downloaded_issues, container, false);
        // The header view is handed to the adapter, which shows it at position 0.
        View header = inflater.inflate(R.layout.m_recycler_grid_group_separator, container, false);
        TextView text = (TextView) header.findViewById(R.id.m_group_separator_text);
        text.setText(mLocaleContext.getString(R.string.ui_tab_title_downloads));

        mIssuesAdapter = new DownloadedIssuesAdapter(getActivity(),
                header,
                new Function3<View, CatalogEntry, Integer, Unit>() {
                    @Override
                    public Unit invoke(View view,
                                       CatalogEntry catalogEntry,
                                       Integer position) {
                        onIssueClicked(view, catalogEntry, position);
                        return null;
                    }
                },
                this);
        mGridView = (RecyclerView) rootView.findViewById(R.id.m_grid);
        mGridView.addItemDecoration(new SingleProductGridMarginDecoration(getActivity()));
        mGridView.setAdapter(mIssuesAdapter);
        mLayoutManager = new DynamicColumnsGridLayoutManager(getContext());
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 is the header and spans the full row; every issue takes one column.
                // With 3 spans the header gets 3 and each issue 1.
                return position == 0 ? mLayoutManager.getSpanCount() : 1;
            }
        });
        mGridView.setLayoutManager(mLayoutManager);

        mEmptyText = (TextView) rootView.findViewById(android.R.id.empty);
        mEmptyText.setText(mLocaleContext.getString(R.string.ui_my_library_empty_msg));

        // Registered before mCardView is assigned below; the listener runs only on a later layout
        // pass, after this method has returned.
        listenToLayoutGridViewChanges();

        mCardView = rootView.findViewById(R.id.m_card_view_wrapper);

        View deleteToolbarEl = rootView.findViewById(R.id.m_delete_items_toolbar);

        mDeleteItemsToolbar = new DeleteItemsToolbar(
                deleteToolbarEl,
                rootView.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
                rootView.findViewById(R.id.m_toolbar_delete_items_edit_active),
                mLocaleContext.getString(R.string.ui_delete_issues),
                this);

        // First load when the view is built; onResume refreshes again.
        mDownloadedIssuesLoader.refresh();

        return rootView;
    }

    @Override
    public void onDeleteButton() {
        deleteSelectedItems();
    }

    @Override
    public void onDetach() {
        // Dropped so no click reaches an activity that is no longer attached.
        mCallbacks = null;
        super.onDetach();
    }

    @Override
    public void onDone() {
        mInDeleteMode = false;
        mSelectedPositions.clear();
        updateViews();
    }

    @Override
    public void onIssuesLoaded(IssueLoader loader, List<? extends CatalogEntry> issues) {
        // The column width is set from the new issues before the adapter gets them.
        mLayoutManager.setMaxColumnWidth(ProductsFragment.calculateMaximumColumnWidth(getActivity(), issues));
        mIssuesAdapter.setIssues(issues);
        // Copied so that selected positions keep indexing the list that was loaded, whatever later
        // happens to the loader's list.
        mIssues = new ArrayList<>(issues);

        if (issues.isEmpty()) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemDeletionModeActivated() {
        mInDeleteMode = true;
        // Starts delete mode with nothing selected; the views update on the next selection change.
        mSelectedPositions.clear();
    }

    @Override
    public void onPause() {
        // The receiver and the loader are stopped in the reverse of the order onResume starts
        // them.
        mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
        mDownloadedIssuesLoader.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());
        mDownloadedIssuesLoader.resume();
        // Refreshing after resume picks up downloads that finished while the fragment was paused.
        mDownloadedIssuesLoader.refresh();
    }

    @Override
    public void onSelectButton() {
        // Acts as "select all" when nothing is selected and "clear" otherwise.
        if (mSelectedPositions.isEmpty()) {
            // One is subtracted for the header: with 5 adapter items (header plus 4 issues),
            // positions 0 to 3 are selected. With 0 items the bound is -1 and nothing is added.
            int itemCount = mIssuesAdapter.getItemCount() - 1;
            for (int i = 0; i < itemCount; i++) {
                mSelectedPositions.add(i);
            }
        } else {
            mSelectedPositions.clear();
        }
        updateViews();
    }

    @Override
    public void resetScroll() {
        UIUtils.scrollRecyclerViewToTop(mGridView);
    }

    @Override
    public boolean viewContainsItems() {
        // Based on the adapter's total count, which includes the header row.
        return mIssuesAdapter.getItemCount() != 0;
    }

    @Override
    public IssueViewHolder getIssueViewHolder(UUID uuid) {
        // Only children currently laid out are searched, so an issue scrolled off screen yields
        // null.
        int gridViewChildren = mGridView.getChildCount();
        IssueViewHolder holder;
        // Every laid out child is checked, because the header may have been recycled. Children
        // that do not hold an IssueViewHolder, such as the header, are skipped.
        for (int i = 0; i < gridViewChildren; i++) {
            View view = mGridView.getChildAt(i);
            RecyclerView.ViewHolder childHolder = mGridView.getChildViewHolder(view);
            if (!(childHolder instanceof IssueViewHolder)) {
                continue;
            }
            holder = (IssueViewHolder) childHolder;
            if (holder == null) {
                continue;
            }
            // uuid must not be null, since equals is called on it.
            if (uuid.equals(holder.getIssueId())) {
                return holder;
            }
        }
        return null;
    }

    @Override
    public boolean isSelected(int position) {
        return mSelectedPositions.contains(position);
    }

    private void updateViews() {
        if (mDeleteItemsToolbar == null) {
            return;
        }
        // The toolbar shows whether any item is selected; the full rebind then redraws each item's
        // checked state from isSelected.
        mDeleteItemsToolbar.update(!mSelectedPositions.isEmpty());
        //make sure selected items are checked
        mIssuesAdapter.notifyDataSetChanged();
    }

    /**
     * Uses strict comparisons, so an item touching an edge is not fully visible. With the grid at
     * 0 to 1000, an item at y 10 with height 200 (10 to 210) counts; one at y 0 does not.
     */
    private boolean itemViewIsFullyVisibleInGridView(View itemView) {
        Rect gridViewRect = new Rect();
        mGridView.getDrawingRect(gridViewRect);

        float favouriteViewTop = itemView.getY();
        float favouriteViewBottom = favouriteViewTop + itemView.getHeight();

        return gridViewRect.top < favouriteViewTop && gridViewRect.bottom > favouriteViewBottom;
    }

    private void updateCardViewForScrolling() {
        boolean isListEmpty = mIssuesAdapter.getItemCount() == 0;
        boolean isLastOrFirstItemCompletelyVisibleInGridView;
        if (isListEmpty) {
            isLastOrFirstItemCompletelyVisibleInGridView = true;
        } else {
            // getChildAt takes a child index, not an adapter position; when fewer children are
            // laid out it returns null and the flag below becomes false.
            View firstItem = mGridView.getChildAt(0);
            View lastItem = mGridView.getChildAt(mIssuesAdapter.getItemCount() - 1);

            boolean itemsAreNonNull = firstItem != null && lastItem != null;
            isLastOrFirstItemCompletelyVisibleInGridView = itemsAreNonNull &&
                    itemViewIsFullyVisibleInGridView(firstItem) &&
                    itemViewIsFullyVisibleInGridView(lastItem);
        }
        FrameLayout.LayoutParams cardLayoutParams = (FrameLayout.LayoutParams) mCardView.getLayoutParams();
        // When first and last items are fully visible the bottom margin equals the top margin;
        // otherwise it is the toolbar height. Example: top margin 16, toolbar 56 gives 16 when the
        // list fits, 56 when it scrolls.
        int recalculatedMarginBottom = isLastOrFirstItemCompletelyVisibleInGridView ? cardLayoutParams.topMargin :
                (mDeleteItemsToolbar != null ? mDeleteItemsToolbar.getHeight() : 0);

        cardLayoutParams.setMargins(
                cardLayoutParams.leftMargin,
                cardLayoutParams.topMargin,
                cardLayoutParams.rightMargin,
                recalculatedMarginBottom);
        mCardView.setLayoutParams(cardLayoutParams);
    }

    private void listenToLayoutGridViewChanges() {
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateCardViewForScrolling();
                        // Runs on every layout pass, then swaps itself for a new listener instead
                        // of staying registered.
                        restartLayoutListenerWithDelay(this);
                    }
                });
    }

    /**
     * Removes the given layout listener and registers a new one on a later pass of the message loop.
     */
    private void restartLayoutListenerWithDelay(final ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        // A delay of zero still queues the runnable on this thread's Looper, so the new listener
        // is added after the current layout dispatch has finished, not during it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listenToLayoutGridViewChanges();
            }
        }, 0);
    }
}
