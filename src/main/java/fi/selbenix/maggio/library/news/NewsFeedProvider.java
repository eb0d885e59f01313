package fi.selbenix.maggio.library.news;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.Unit;
import nl.komponents.kovenant.Promise;

/**
 * Loads one news feed and tells its listeners when a load ends.
 */
public interface NewsFeedProvider {

    interface NewsFeedUpdateListener {
        /** Called on the main thread after each load: the new feed, or null when the load failed. */
        void onNewsFeedUpdated(@NonNull String url, @Nullable NewsFeed feed);
    }

    void addListener(@NonNull NewsFeedUpdateListener listener);

    void removeListener(@NonNull NewsFeedUpdateListener listener);

    /** Loads the feed from the network. */
    void update();

    /** Hands the listeners the feed stored by the last successful load, if any, without loading. */
    void preload();

    /** The feed as last loaded, or as stored on disk before the first load. */
    @Nullable NewsFeed getFeed();

    /** The feed of the last load that succeeded. */
    @Nullable NewsFeed getLastSuccessfulUpdate();

    @NonNull String getUrl();

    @Nullable FeedAssetDir getAssetDir();

    /**
     * Downloads the front images of the feed's articles into the feed's images store; null when
     * this provider downloads no files (no promise to wait for).
     */
    @Nullable Promise<Unit, Exception> downloadSectionFrontPhotos(boolean allowCellularOverridingSetting);

    /** Downloads the files of one kind of an article into the feed's asset folder; null as above. */
    @Nullable Promise<Unit, Exception> downloadArticleAssets(@NonNull NewsArticle article,
            @NonNull NewsArticleAssetType assetType, boolean downloadIfImagesAreLimitedToWifi);

    /** What downloads the article files of this feed; null when this provider downloads no files. */
    @Nullable NewsFeedAssetsDownloadCoordinator getNewsFeedAssetsDownloadCoordinator();
}
