package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reads the news feed JSON:
 * `{"title": ..., "asset": ..., "configuration": {...}, "items": [{"type": "article", ...}, {"type": "banner_ad", ...}]}`.
 * Dates are ISO 8601 strings or seconds since 1970.
 */
object NewsFeedParser {

    private const val ITEM_TYPE_ARTICLE = "article"
    private const val ITEM_TYPE_BANNER_AD = "banner_ad"

    private val dateDeserializer = JsonDeserializer<Date> { json, _, _ -> parseDate(json) }

    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, dateDeserializer)
        .create()

    /** The Gson that reads single articles ([NewsArticleFeedArticle]). */
    fun singleArticleGson(): Gson = gson

    fun emptyFeed(): NewsFeed = NewsFeed(null, emptyArray())

    /**
     * Parses a feed. Items of an unknown type are skipped, so a newer feed still loads.
     * @throws JsonParseException when the text is not a feed object.
     */
    fun parseFeed(json: String): NewsFeed {
        val root = JsonParser.parseString(json)
        if (!root.isJsonObject) {
            throw JsonParseException("News feed is not a JSON object")
        }
        val feedObject = root.asJsonObject
        val feed = gson.fromJson(feedObject, NewsFeed::class.java)
        val items = feedObject.getAsJsonArray("items")
            ?.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let(::parseItem) }
            ?: emptyList()
        feed.setItems(items.toTypedArray())
        return feed
    }

    private fun parseItem(item: JsonObject): NewsItem? {
        val type = item.get("type")?.takeIf { it.isJsonPrimitive }?.asString ?: ITEM_TYPE_ARTICLE
        return when (type) {
            ITEM_TYPE_ARTICLE -> gson.fromJson(item, NewsArticle::class.java)
            ITEM_TYPE_BANNER_AD -> gson.fromJson(item, NewsBannerAd::class.java)
            else -> null
        }
    }

    private fun parseDate(json: JsonElement): Date? {
        if (json.isJsonNull) return null
        val primitive = json.asJsonPrimitive
        if (primitive.isNumber) {
            return Date((primitive.asDouble * 1000).toLong())
        }
        val text = primitive.asString
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
            val format = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            try {
                return format.parse(text)
            } catch (e: ParseException) {
                // Tries the next pattern.
            }
        }
        throw JsonParseException("Unreadable date: $text")
    }
}
