/*
 * Holds one table-of-contents row (title, indent level and optional page number) and lets it pass
 * through an Android Parcel.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable

class TocViewEntry(val title: String, val indentationLevel: Int, val pageNumber: Int?) :
    Parcelable {
    override fun toString(): String =
        "TocViewEntry{" +
                "title='" + title + '\'' +
                ", indentationLevel=" + indentationLevel +
                ", pageNumber=" + pageNumber +
                '}'

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeInt(indentationLevel)
        // The nullable page number is written as a flag int, 0 for null, or 1 followed by the
        // value, so page 12 writes 1 and then 12.
        if (pageNumber == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(pageNumber)
        }
    }

    companion object CREATOR : Parcelable.Creator<TocViewEntry> {
        /**
         * Fields are read in the order writeToParcel wrote them. Changing one side without the
         * other misreads every field after the change.
         */
        override fun createFromParcel(source: Parcel): TocViewEntry = TocViewEntry(
            source.readString()!!,
            source.readInt(),
            if (source.readInt() == 0) null else source.readInt()
        )

        override fun newArray(size: Int): Array<TocViewEntry?> = arrayOfNulls(size)
    }
}
