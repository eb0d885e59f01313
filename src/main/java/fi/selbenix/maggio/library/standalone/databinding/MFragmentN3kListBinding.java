package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.standalone.R;

/**
 * Holds the views of m_fragment_n3k_list (the n3k news list page): the pull-to-refresh container,
 * the scroll view and content view the list is laid out in, and the container that replaces the
 * list when the feed carries an asset page.
 */
public final class MFragmentN3kListBinding {
    private final FrameLayout rootView;
    public final FrameLayout mAlternateViewContainer;
    public final FrameLayout mN3kContentView;
    public final NestedScrollView mN3kContentScrollView;
    public final SwipeRefreshLayout mNewsListRefreshContainer;

    private MFragmentN3kListBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.mAlternateViewContainer = rootView.requireViewById(R.id.m_alternate_view_container);
        this.mN3kContentView = rootView.requireViewById(R.id.m_n3k_content_view);
        this.mN3kContentScrollView = rootView.requireViewById(R.id.m_n3k_content_scroll_view);
        this.mNewsListRefreshContainer = rootView.requireViewById(R.id.m_news_list_refresh_container);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static MFragmentN3kListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_fragment_n3k_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new MFragmentN3kListBinding((FrameLayout) root);
    }
}
