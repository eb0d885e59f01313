package fi.selbenix.maggio.library.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A photo of an article: in its HTML (requiredByHtml) or in one of its photo galleries.
 */
class NewsPhoto(
    @SerializedName("url") val url: String = "",
    @SerializedName("local_name") val localName: String = "",
    @SerializedName("required_by_html") val requiredByHtml: Boolean = false,
    @SerializedName("can_scale") val canScale: Boolean = false,
    @SerializedName("caption") val caption: String? = null,
) : Serializable {

    /** True when [otherUrl] names this photo, by its URL or by its local name. */
    fun matchesUrl(otherUrl: String): Boolean =
        otherUrl == url || (localName.isNotEmpty() && (otherUrl == localName || otherUrl.endsWith("/$localName")))
}
