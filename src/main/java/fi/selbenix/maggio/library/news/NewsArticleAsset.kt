package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A file an article's HTML refers to by [localName] (style sheets, scripts, fonts), fetched from [url].
 */
class NewsArticleAsset(
    @SerializedName("url") val url: String = "",
    @SerializedName("local_name") val localName: String = "",
) : Serializable
