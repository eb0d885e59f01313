package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.annotations.SerializedName

/** The editorial picks feed (JSON, read with Gson): a titled group of picks. */
class EditorialPicksGroup(
    @SerializedName("title") val title: String? = null,
    @SerializedName("items") private val itemList: List<EditorialPick>? = null,
) {
    /** The picks in feed order; empty when the feed has none. */
    val items: List<EditorialPick>
        get() = itemList.orEmpty()
}
