/*
 * Gson maps the JSON key "news_list_config" to listConfiguration.
 */
package fi.selbenix.maggio.library.news.configuration

import com.google.gson.annotations.SerializedName

data class NewsConfiguration(
    @SerializedName("news_list_config")
    val listConfiguration: NewsListConfiguration
)
