package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

/**
 * The app config's "bookshelf_list": the list service's base URL and the ids of its lists by
 * alias (e.g. "saved-articles").
 */
data class BookshelfListConfig(
    @SerializedName("base_url")
    val baseUrl: String = "",
    @SerializedName("list_ids")
    val listIds: Map<String, String> = emptyMap(),
)
