/*
 * Line-height choice that can be written to a Parcel. Each constant is written as its name and
 * read back through valueOf, so renaming a constant breaks parcels that hold the old name.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable

enum class LineHeightMode : Parcelable {

    DEFAULT,
    FONT;

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    override fun describeContents() = 0

    companion object {

        @JvmField
        @Suppress("unused")
        val CREATOR: Parcelable.Creator<LineHeightMode> = object : Parcelable.Creator<LineHeightMode> {
            override fun createFromParcel(source: Parcel)=
                valueOf(source.readString()!!)

            override fun newArray(size: Int): Array<LineHeightMode?> = arrayOfNulls(size)
        }
    }
}
