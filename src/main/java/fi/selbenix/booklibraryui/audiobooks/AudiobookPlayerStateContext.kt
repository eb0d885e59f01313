/*
 * Travels across a Parcel as its ordinal and is read back by looking that ordinal up in entries.
 * Adding or reordering constants therefore changes how parcels written by other code are read.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcel
import android.os.Parcelable

/** Why a playback state was sent; travels as "statecontext" in the playback state's extras. */
enum class AudiobookPlayerStateContext : Parcelable {
    TRACK_WILL_CHANGE,
    TRACK_DID_CHANGE,
    BOOK_WILL_COMPLETE,
    BOOK_DID_COMPLETE;

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ordinal)
    }

    companion object CREATOR : Parcelable.Creator<AudiobookPlayerStateContext> {
        /**
         * An int outside 0..3 makes the entries lookup throw.
         */
        override fun createFromParcel(parcel: Parcel): AudiobookPlayerStateContext = entries[parcel.readInt()]

        override fun newArray(size: Int): Array<AudiobookPlayerStateContext?> = arrayOfNulls(size)
    }
}
