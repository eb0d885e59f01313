/*
 * Holds a playback location as a file index, an offset within that file and a progress value, and
 * makes it Parcelable so it can be written to and read back from a Parcel.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcel
import android.os.Parcelable

data class Position(
    val fileIndex: Int,
    val positionInFile: Long,
    val progress: Double,
) : Parcelable {
    companion object {
        val beginning = Position(0, 0, 0.0)

        @JvmField
        val CREATOR = object : Parcelable.Creator<Position> {
            override fun createFromParcel(parcel: Parcel) =
                Position(parcel.readInt(), parcel.readLong(), parcel.readDouble())

            override fun newArray(size: Int): Array<Position?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() = 0

    /**
     * Fields are written in the same Int, Long, Double order that createFromParcel reads them, so
     * changing either side alone would corrupt restored positions.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(fileIndex)
        dest.writeLong(positionInFile)
        dest.writeDouble(progress)
    }
}
