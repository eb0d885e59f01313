/*
 * Holds the news list display configuration, which Gson reads from the "display_config" key, and
 * makes it Parcelable by writing and reading that one nested Parcelable.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsListConfiguration(
    @SerializedName("display_config") val listDisplayConfig: NewsListDisplayConfiguration
) : Parcelable {
    /**
     * Reads the value back in the order writeToParcel wrote it, and the !! throws if that slot
     * holds null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(NewsListDisplayConfiguration::class.java.classLoader)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(listDisplayConfig, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<NewsListConfiguration> {
        override fun createFromParcel(parcel: Parcel) = NewsListConfiguration(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NewsListConfiguration>(size)
    }
}
