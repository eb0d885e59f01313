package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import java.net.URL

/**
 * The app config's news settings: where single articles come from, where section fronts are,
 * and the JavaScript the app runs on links, feeds and universal links.
 */
class NewsConfig(
    @SerializedName("remote_articles") val remoteArticlesConfig: RemoteArticlesConfig? = null,
    @SerializedName("section_base_url") val sectionBaseUrl: String? = null,
    @SerializedName("universal_link_parser_js") val universalLinkParserJs: String? = null,
    @SerializedName("articles_link_id_extractor_js") val articlesLinkIdExtractorJs: String? = null,
    @SerializedName("feed_filter_function_js") val feedFilterFunctionJs: String? = null,
) {
    /** Single articles are at [remoteArticlesDownloadBaseUrl]/{publisherId}?content_hash={hash}. */
    class RemoteArticlesConfig(
        @SerializedName("download_base_url") val remoteArticlesDownloadBaseUrl: URL,
    )
}
