/*
 * Holds the colors, top padding, text styles and optional asset name used to draw news list cells,
 * and lets them travel through an Android Parcel. The secondary constructor reads values back in
 * exactly the order writeToParcel writes them: four ints, twelve text styles, then one nullable
 * string. CREATOR is the entry point Android uses to rebuild an instance or an array of them from
 * a Parcel.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.model.TextViewStyleConfiguration

/**
 * As a data class, equality, hashCode and copy cover all seventeen constructor properties.
 */
data class NewsListCellStyleConfiguration(
    val backgroundColor: Int,
    val firstRowPaddingTop: Int,
    val sectionDividerBackgroundColor: Int,
    val featureBackgroundColor: Int,
    val feedTitleStyle: TextViewStyleConfiguration,
    val titleStyle: TextViewStyleConfiguration,
    val dateStyle: TextViewStyleConfiguration,
    val summaryStyle: TextViewStyleConfiguration,
    val kickerStyle: TextViewStyleConfiguration,
    val statusLabelStyle: TextViewStyleConfiguration,
    val statusLabelOverlayStyle: TextViewStyleConfiguration,
    val listGroupTitleStyle: TextViewStyleConfiguration,
    val listItemDateStyle: TextViewStyleConfiguration,
    val listItemTitleStyle: TextViewStyleConfiguration,
    val sectionDividerTitleStyle: TextViewStyleConfiguration,
    val bylineStyle: TextViewStyleConfiguration,
    val noAccessItemAsset: String?
) : Parcelable {

    /**
     * Reads must mirror writeToParcel field for field, since a Parcel has no field names and a
     * swapped pair would put one value into the other's slot. Each style read is forced non-null
     * with !!, so a missing style throws NullPointerException. noAccessItemAsset stays null when
     * null was written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable<TextViewStyleConfiguration>(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<TextViewStyleConfiguration>(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<TextViewStyleConfiguration>(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<TextViewStyleConfiguration>(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<TextViewStyleConfiguration>(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<TextViewStyleConfiguration>(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<TextViewStyleConfiguration>(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<TextViewStyleConfiguration>(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<TextViewStyleConfiguration>(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<TextViewStyleConfiguration>(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<TextViewStyleConfiguration>(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<TextViewStyleConfiguration>(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readString()
    )

    /**
     * writeParcelable stores each style's class name before its contents, which lets the matching
     * readParcelable find the class through the supplied class loader.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(backgroundColor)
        parcel.writeInt(firstRowPaddingTop)
        parcel.writeInt(sectionDividerBackgroundColor)
        parcel.writeInt(featureBackgroundColor)
        parcel.writeParcelable(feedTitleStyle, flags)
        parcel.writeParcelable(titleStyle, flags)
        parcel.writeParcelable(dateStyle, flags)
        parcel.writeParcelable(summaryStyle, flags)
        parcel.writeParcelable(kickerStyle, flags)
        parcel.writeParcelable(statusLabelStyle, flags)
        parcel.writeParcelable(statusLabelOverlayStyle, flags)
        parcel.writeParcelable(listGroupTitleStyle, flags)
        parcel.writeParcelable(listItemDateStyle, flags)
        parcel.writeParcelable(listItemTitleStyle, flags)
        parcel.writeParcelable(sectionDividerTitleStyle, flags)
        parcel.writeParcelable(bylineStyle, flags)
        parcel.writeString(noAccessItemAsset)
    }

    /**
     * Zero marks the contents as holding no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * when it unparcels this type.
     */
    companion object CREATOR : Parcelable.Creator<NewsListCellStyleConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsListCellStyleConfiguration {
            return NewsListCellStyleConfiguration(parcel)
        }

        /**
         * Returns an all-null array of the requested size for the caller to fill.
         */
        override fun newArray(size: Int): Array<NewsListCellStyleConfiguration?> {
            return arrayOfNulls(size)
        }
    }

}
