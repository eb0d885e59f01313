package fi.selbenix.maggio.library.editorialpicks

import android.os.Parcel
import android.os.Parcelable
import java.net.URL

/** Where a springboard tab loads its editorial picks from (handed to the tab in its arguments). */
class EditorialPicksConfiguration(val url: URL) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url.toString())
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<EditorialPicksConfiguration> {
        override fun createFromParcel(source: Parcel): EditorialPicksConfiguration =
            EditorialPicksConfiguration(URL(source.readString()))

        override fun newArray(size: Int): Array<EditorialPicksConfiguration?> = arrayOfNulls(size)
    }
}
