package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.annotations.SerializedName

/** One pick of the editorial picks feed: a headline with its image, linking to [url]. */
class EditorialPick(
    @SerializedName("headline") val headline: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("url") val url: String? = null,
)
