package fi.selbenix.maggio.library.news;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.news.banner.NewsBannerAd;

import java.util.ArrayList;
import java.util.List;

/**
 * A news feed (a section front): its items in order, articles and banner ads. Read from the feed
 * JSON by {@link NewsFeedParser}, which also fills {@link #articles} and {@link #bannerAds} from
 * the items.
 */
public class NewsFeed {

    public static class Configuration {
        @SerializedName("css_for_full_html_content")
        private @Nullable String cssForFullHtmlContent;

        public @Nullable String getCssForFullHtmlContent() {
            return cssForFullHtmlContent;
        }
    }

    @SerializedName("title")
    private @Nullable String title;

    /** The name of an asset-pack HTML page to show in place of the feed (e.g. a purchase page). */
    @SerializedName("asset")
    private @Nullable String asset;

    @SerializedName("configuration")
    private @Nullable Configuration configuration;

    private transient @Nullable NewsItem[] items;
    private transient @Nullable NewsArticle[] articles;
    private transient @Nullable NewsBannerAd[] bannerAds;

    public NewsFeed() {
    }

    public NewsFeed(@Nullable String title, @Nullable NewsItem[] items) {
        this.title = title;
        setItems(items);
    }

    public @Nullable String getTitle() {
        return title;
    }

    public @Nullable String getAsset() {
        return asset;
    }

    public @Nullable Configuration getConfiguration() {
        return configuration;
    }

    public @Nullable NewsItem[] getItems() {
        return items;
    }

    public @Nullable NewsArticle[] getArticles() {
        return articles;
    }

    public @Nullable NewsBannerAd[] getBannerAds() {
        return bannerAds;
    }

    /** Sets the items, and the articles and banner ads among them. */
    void setItems(@Nullable NewsItem[] items) {
        this.items = items;
        if (items == null) {
            articles = null;
            bannerAds = null;
            return;
        }
        List<NewsArticle> articleList = new ArrayList<>();
        List<NewsBannerAd> adList = new ArrayList<>();
        for (NewsItem item : items) {
            if (item instanceof NewsArticle) {
                articleList.add((NewsArticle) item);
            } else if (item instanceof NewsBannerAd) {
                adList.add((NewsBannerAd) item);
            }
        }
        articles = articleList.toArray(new NewsArticle[0]);
        bannerAds = adList.toArray(new NewsBannerAd[0]);
    }
}
