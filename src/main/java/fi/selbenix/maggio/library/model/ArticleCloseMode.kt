package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/** How the article browser offers its way back (news articles display configuration "close_mode"). */
enum class ArticleCloseMode {
    @SerializedName("close_button")
    CLOSE_BUTTON,

    @SerializedName("section_name")
    SECTION_NAME,
}
