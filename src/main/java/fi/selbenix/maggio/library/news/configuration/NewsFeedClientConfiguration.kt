/*
 * Holds a news tab's feed settings as Gson reads them, including nested settings for merging, the
 * article browser and the list. It passes through Parcels: the url, access flags, entitlements, ad
 * slot and header flag go as plain values, the merge settings as Serializable, and the two display
 * settings as nested Parcelables. The Parcel constructor reads in the same order as writeToParcel.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A news tab's feed settings from the app config (a tab's "news_feed"): where the feed is and
 * who may read its articles.
 */
data class NewsFeedClientConfiguration(
    @SerializedName("url") val url: String,
    @SerializedName("free_full_article_access") val freeFullArticleAccess: Boolean = false,
    @SerializedName("access_entitlements") val accessEntitlementsList: List<String>? = null,
    @SerializedName("ad_slot_id") val adSlotIdentifier: String? = null,
    @SerializedName("send_authorization_header") val sendAuthorizationHeader: Boolean = false,
    @SerializedName("merge") val mergeConfig: NewsFeedMergeConfiguration? = null,
    @SerializedName("articles_display") val articlesDisplayConfiguration: NewsArticlesDisplayConfiguration? = null,
    @SerializedName("list") val listConfiguration: NewsListConfiguration? = null,
) : Parcelable {

    /** Reads the fields in the order writeToParcel writes them. */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readSerializable() as NewsFeedMergeConfiguration?,
        parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader),
        parcel.readParcelable(NewsListConfiguration::class.java.classLoader),
    )

    /**
     * The Parcel constructor reads the fields positionally, so any change to the fields or their
     * order must change both methods.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeByte(if (freeFullArticleAccess) 1 else 0)
        // A null list is written so that createStringArrayList reads it back as null.
        parcel.writeStringList(accessEntitlementsList)
        parcel.writeString(adSlotIdentifier)
        parcel.writeByte(if (sendAuthorizationHeader) 1 else 0)
        // Unlike the two nested configurations that follow, the merge settings go through Java
        // serialization.
        parcel.writeSerializable(mergeConfig)
        // A null nested configuration is written as null and read back as null.
        parcel.writeParcelable(articlesDisplayConfiguration, flags)
        parcel.writeParcelable(listConfiguration, flags)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR so that Android finds it as the Parcelable creator.
     */
    companion object CREATOR : Parcelable.Creator<NewsFeedClientConfiguration> {
        override fun createFromParcel(parcel: Parcel) = NewsFeedClientConfiguration(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NewsFeedClientConfiguration>(size)
    }
}
