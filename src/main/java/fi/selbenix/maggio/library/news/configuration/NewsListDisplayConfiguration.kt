/*
 * Holds the display settings for a news list: a layout type string, a background color, a
 * section-title flag, 21 cell style configurations for different item variants, and a flag for
 * full-width images in single-column small items. Being Parcelable lets it travel through Android
 * parcels. The Parcel constructor reads fields in exactly the order writeToParcel writes them, and
 * the CREATOR companion builds instances through that constructor. The layout string stays private
 * and is exposed only as an enum through listLayoutColumnsStyle.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.news.styles.NewsListColumnsLayoutStyle
import java.util.Locale

/**
 * listLayoutType is kept as a raw string and is checked only when listLayoutColumnsStyle is read,
 * so an unknown value does not stop construction or parceling.
 */
data class NewsListDisplayConfiguration(
    private val listLayoutType: String,
    val listBackgroundColor: Int,
    val showSectionTitles: Boolean,
    val compactCellStyle: NewsListCellStyleConfiguration,
    val regularCellStyle: NewsListCellStyleConfiguration,
    val bigSuperwideImageCellStyle: NewsListCellStyleConfiguration,
    val bigSuperwideNoImageCellStyle: NewsListCellStyleConfiguration,
    val bigRegularImageCellStyle: NewsListCellStyleConfiguration,
    val bigRegularNoImageCellStyle: NewsListCellStyleConfiguration,
    val bigCompactImageCellStyle: NewsListCellStyleConfiguration,
    val bigCompactNoImageCellStyle: NewsListCellStyleConfiguration,
    val smallCompactCellStyle: NewsListCellStyleConfiguration,
    val smallCompactNoImageCellStyle: NewsListCellStyleConfiguration,
    val smallRegularCellStyle: NewsListCellStyleConfiguration,
    val smallSuperwideCellStyle: NewsListCellStyleConfiguration,
    val featuredCompactCellStyle: NewsListCellStyleConfiguration,
    val featuredRegularCellStyle: NewsListCellStyleConfiguration,
    val featuredSuperwideCellStyle: NewsListCellStyleConfiguration,
    val smallGroupItemCompactCellStyle: NewsListCellStyleConfiguration,
    val smallGroupItemRegularCellStyle: NewsListCellStyleConfiguration,
    val smallGroupItemSuperwideCellStyle: NewsListCellStyleConfiguration,
    val fullWidthTextItemCompactCellStyle: NewsListCellStyleConfiguration,
    val fullWidthTextItemRegularCellStyle: NewsListCellStyleConfiguration,
    val fullWidthTextItemSuperwideCellStyle: NewsListCellStyleConfiguration,
    val displayFullWidthImagesInSmallItemsSingleColumn: Boolean
) : Parcelable {

    // Must read fields in the same sequence and types as writeToParcel, because a Parcel has no
    // field names. Adding, removing or reordering a field in one method without the other shifts
    // every later read. Each !! throws NullPointerException if a null string or style was written,
    // so all of these values must be non-null when parceled.
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readByte() != 0.toByte()
    )

    // Writes 24 values: the string, the color int, a byte, 21 nested styles, and a final byte. The
    // reading constructor consumes them in this same order.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(listLayoutType)
        parcel.writeInt(listBackgroundColor)
        // Parcel has no boolean write here, so the flag is stored as 1 or 0, and the constructor
        // treats any nonzero byte as true.
        parcel.writeByte(if (showSectionTitles) 1 else 0)
        // Passing the caller's flags through means each nested style is written under the same
        // write flags as this object.
        parcel.writeParcelable(compactCellStyle, flags)
        parcel.writeParcelable(regularCellStyle, flags)
        parcel.writeParcelable(bigSuperwideImageCellStyle, flags)
        parcel.writeParcelable(bigSuperwideNoImageCellStyle, flags)
        parcel.writeParcelable(bigRegularImageCellStyle, flags)
        parcel.writeParcelable(bigRegularNoImageCellStyle, flags)
        parcel.writeParcelable(bigCompactImageCellStyle, flags)
        parcel.writeParcelable(bigCompactNoImageCellStyle, flags)
        parcel.writeParcelable(smallCompactCellStyle, flags)
        parcel.writeParcelable(smallCompactNoImageCellStyle, flags)
        parcel.writeParcelable(smallRegularCellStyle, flags)
        parcel.writeParcelable(smallSuperwideCellStyle, flags)
        parcel.writeParcelable(featuredCompactCellStyle, flags)
        parcel.writeParcelable(featuredRegularCellStyle, flags)
        parcel.writeParcelable(featuredSuperwideCellStyle, flags)
        parcel.writeParcelable(smallGroupItemCompactCellStyle, flags)
        parcel.writeParcelable(smallGroupItemRegularCellStyle, flags)
        parcel.writeParcelable(smallGroupItemSuperwideCellStyle, flags)
        parcel.writeParcelable(fullWidthTextItemCompactCellStyle, flags)
        parcel.writeParcelable(fullWidthTextItemRegularCellStyle, flags)
        parcel.writeParcelable(fullWidthTextItemSuperwideCellStyle, flags)
        // The second boolean is written last, so it must remain the last value read in the
        // constructor.
        parcel.writeByte(if (displayFullWidthImagesInSmallItemsSingleColumn) 1 else 0)
    }

    // Returning 0 declares that the parceled contents carry no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Computed on every read rather than cached. Uppercasing with Locale.ROOT keeps the mapping
    // independent of the device locale, so a lowercase letter i does not become a dotted capital
    // under a Turkish locale. valueOf throws IllegalArgumentException when the uppercased string
    // matches no constant.
    val listLayoutColumnsStyle: NewsListColumnsLayoutStyle
        get() = NewsListColumnsLayoutStyle.valueOf(listLayoutType.uppercase(Locale.ROOT))

    // Naming the companion CREATOR gives the class the static CREATOR field that Parcel looks up
    // when it recreates this type.
    companion object CREATOR : Parcelable.Creator<NewsListDisplayConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsListDisplayConfiguration {
            return NewsListDisplayConfiguration(parcel)
        }

        // Returns an array of the requested size with every slot null, and the caller fills it.
        override fun newArray(size: Int): Array<NewsListDisplayConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
