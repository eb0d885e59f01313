// View binding of res/layout/booklibraryui_main_layout.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Binds the main layout: a top TabLayout and a bottom BottomNavigationView from the Material
 * library, a content FrameLayout, a waiting ProgressBar, a failure text and the miniplayer
 * sub-binding.
 */
public final class BooklibraryuiMainLayoutBinding {
    private final android.widget.LinearLayout rootView;
    public final com.google.android.material.tabs.TabLayout booklibraryuiTopTabBar;
    public final android.widget.FrameLayout booklibraryuiContentView;
    public final android.widget.ProgressBar booklibraryuiWaitingForContentProgress;
    public final android.widget.TextView booklibraryuiContentLoadingFailed;
    public final BooklibraryuiMiniplayerBinding booklibraryuiMiniplayer;
    public final com.google.android.material.bottomnavigation.BottomNavigationView booklibraryuiBottomTabBar;

    /**
     * All lookups but the miniplayer are plain: a missing id leaves that field null. The
     * miniplayer bind throws when its view is missing, which aborts construction.
     */
    private BooklibraryuiMainLayoutBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // Each assignment casts the generic findViewById result, so a view of another class under
        // one of these ids throws ClassCastException.
        this.booklibraryuiTopTabBar = rootView.findViewById(R.id.booklibraryui_top_tab_bar);
        this.booklibraryuiContentView = rootView.findViewById(R.id.booklibraryui_content_view);
        this.booklibraryuiWaitingForContentProgress = rootView.findViewById(R.id.booklibraryui_waiting_for_content_progress);
        this.booklibraryuiContentLoadingFailed = rootView.findViewById(R.id.booklibraryui_content_loading_failed);
        // BooklibraryuiMiniplayerBinding.bind needs a non-null view and casts it to LinearLayout;
        // its seven child fields are looked up in turn.
        this.booklibraryuiMiniplayer = BooklibraryuiMiniplayerBinding.bind(rootView.findViewById(R.id.booklibraryui_miniplayer));
        this.booklibraryuiBottomTabBar = rootView.findViewById(R.id.booklibraryui_bottom_tab_bar);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiMainLayoutBinding inflate(LayoutInflater inflater) {
        // A null parent leaves the XML root's layout_ attributes unused and the view unattached.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiMainLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching, so the returned view is this layout's root, which bind needs
        // for its cast.
        View root = inflater.inflate(R.layout.booklibraryui_main_layout, parent, false);
        if (attachToParent) {
            // attachToParent true with a null parent throws NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiMainLayoutBinding bind(View rootView) {
        if (rootView == null) {
            // A null root is reported by layout name before the constructor would fail.
            throw new NullPointerException("Missing the root view of booklibraryui_main_layout");
        }
        // The root must be a LinearLayout, or this throws ClassCastException.
        return new BooklibraryuiMainLayoutBinding((android.widget.LinearLayout) rootView);
    }
}
