/*
 * Shows up to five news headlines in a one-column grid: the first as a block with a 180 dp image
 * over a large title, the rest as rows of title and a 96 by 64 dp thumbnail. Each setter that
 * changes the factory, the articles or the font size calls rebuild. Rebuild invalidates the
 * loaders of the previous pass, removes all children and creates the items anew from mArticles.
 * Images go through the factory's loaders when a factory is set, and otherwise load straight from
 * the headline image URL.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;

import java.util.ArrayList;
import java.util.List;

import fi.selbenix.common.Helpers;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoader;
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoaderFactory;
import fi.selbenix.maggio.library.ui.ImageLoading;

/**
 * The headlines of a news feed in a grid: the first one big with its image, the rest as small
 * rows of title and image. A tap reports the headline's index in the articles given.
 */
public class HeadlinesView extends GridLayout {

    public interface Listener {
        void onHeadlineClicked(int index);
    }

    /**
     * How many headlines are shown at most.
     */
    private static final int MAX_HEADLINES = 5;

    private Listener mListener;
    private NewsFeedFrontImageLoaderFactory mImageLoaderFactory;
    /**
     * Loaders started by the current build, kept so the next rebuild can invalidate them before
     * their image views are removed.
     */
    private final List<NewsFeedFrontImageLoader> mImageLoaders = new ArrayList<>();
    /**
     * Never null, because setArticles swaps a null argument for an empty array, so rebuild can
     * read its length directly.
     */
    private NewsArticle[] mArticles = new NewsArticle[0];
    private boolean mUseReducedSmallFont = false;

    public HeadlinesView(Context context) {
        this(context, null);
    }

    public HeadlinesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(1);
        setOrientation(VERTICAL);
    }

    @Nullable
    public Listener getListener() {
        return mListener;
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    public void setImageLoaderFactory(@Nullable NewsFeedFrontImageLoaderFactory factory) {
        mImageLoaderFactory = factory;
        rebuild();
    }

    public void setArticles(NewsArticle[] articles) {
        mArticles = articles != null ? articles : new NewsArticle[0];
        rebuild();
    }

    public void setUseReducedSmallFont(boolean useReducedSmallFont) {
        // An unchanged value returns early, which avoids recreating every item and restarting its
        // image loads.
        if (mUseReducedSmallFont == useReducedSmallFont) {
            return;
        }
        mUseReducedSmallFont = useReducedSmallFont;
        rebuild();
    }

    private void rebuild() {
        for (NewsFeedFrontImageLoader loader : mImageLoaders) {
            loader.invalidate();
        }
        mImageLoaders.clear();
        removeAllViews();
        // With 3 articles count is 3; with 8 it is capped at 5.
        int count = Math.min(MAX_HEADLINES, mArticles.length);
        for (int i = 0; i < count; i++) {
            NewsArticle article = mArticles[i];
            // A skipped null still uses up its index. If the first entry is null, no big headline
            // is shown and the next item is a small one reporting index 1.
            if (article == null) {
                continue;
            }
            View item = i == 0 ? bigHeadline(article) : smallHeadline(article);
            // The index reported is the position in mArticles, not the item's position among the
            // children.
            final int index = i;
            item.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onHeadlineClicked(index);
                }
            });
            // A column spec with weight 1, together with width 0 below, lets the grid give the
            // item the column's full width instead of its measured width.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            int margin = dp(4);
            params.setMargins(margin, margin, margin, margin);
            addView(item, params);
        }
    }

    private View bigHeadline(NewsArticle article) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Without an image URL, no image view is added and the title alone makes up the block.
        if (article.getHeadlineImageUrl() != null) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180)));
            loadImage(image, article);
        }
        layout.addView(title(article, 20));
        return layout;
    }

    private View smallHeadline(NewsArticle article) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = title(article, mUseReducedSmallFont ? 14 : 16);
        // Width 0 with weight 1 gives the title all the room the thumbnail leaves.
        layout.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (article.getHeadlineImageUrl() != null) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(96), dp(64));
            params.leftMargin = dp(8);
            layout.addView(image, params);
            loadImage(image, article);
        }
        return layout;
    }

    private TextView title(NewsArticle article, int sizeSp) {
        TextView title = new TextView(getContext());
        title.setText(article.getTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(3);
        return title;
    }

    private void loadImage(ImageView image, NewsArticle article) {
        // A factory-made loader is recorded so rebuild can invalidate it later. The fallback load
        // has no such handle.
        if (mImageLoaderFactory != null) {
            NewsFeedFrontImageLoader loader = mImageLoaderFactory.loader(image);
            mImageLoaders.add(loader);
            loader.loadArticleFrontImage(article);
        } else {
            ImageLoading.INSTANCE.loadImageWithPlaceholders(article.getHeadlineImageUrl(), image);
        }
    }

    /**
     * The pixel value is truncated: 4 dp at density 2.625 gives 10.5, which becomes 10.
     */
    private int dp(int value) {
        return (int) Helpers.convertDpToPixels(getContext(), value);
    }
}
