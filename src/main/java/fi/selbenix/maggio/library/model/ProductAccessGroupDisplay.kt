/*
 * Holds a pair of access group names decoded by Gson from the JSON keys shown and passed between
 * Android components as a Parcelable. The parcel constructor must read the two strings in the same
 * order that writeToParcel writes them.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ProductAccessGroupDisplay(
    @SerializedName("accessible_group_name") val accessibleGroupName: String,
    @SerializedName("inaccessible_group_name") val inaccessibleGroupName: String,
) : Parcelable {
    /**
     * The !! throws NullPointerException if the parcel holds a null string at either position.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessibleGroupName)
        parcel.writeString(inaccessibleGroupName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProductAccessGroupDisplay> {
        override fun createFromParcel(parcel: Parcel): ProductAccessGroupDisplay {
            return ProductAccessGroupDisplay(parcel)
        }

        override fun newArray(size: Int): Array<ProductAccessGroupDisplay?> {
            return arrayOfNulls(size)
        }
    }
}
