package fi.selbenix.booklibraryui

import com.google.gson.annotations.SerializedName
import java.net.URL

/** The book library's own settings in the books app config (read with Gson from the same JSON). */
data class BookLibraryAppconfig(
    @SerializedName("review_prompt") val reviewPrompt: ReviewPrompt?,
    @SerializedName("extra_categories") val extraCategories: List<Category>?,
    @SerializedName("search_config") val searchConfig: SearchConfig?,
    @SerializedName("license_url") val licenseUrl: URL?,
    @SerializedName("extra_compositions") val extraCompositions: List<String>?,
) {
    data class ReviewPrompt(
        @SerializedName("minimum_days_between_prompts") val minimumDaysBetweenPrompts: Int,
        @SerializedName("minimum_books_read") val minimumBooksRead: Int,
        @SerializedName("minimum_days_as_user") val minimumDaysAsUser: Int,
    )

    /** A category of all books that is a composition of its own ([name]), not a list of the categories composition. */
    data class Category(
        @SerializedName("display_name") val displayName: String,
        @SerializedName("name") val name: String,
    )
}
