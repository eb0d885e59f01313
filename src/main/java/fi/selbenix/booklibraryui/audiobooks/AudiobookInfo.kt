package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcel
import android.os.Parcelable

data class AudiobookInfo(
  /**
   * Title of the audiobook.
   */
  val title: String,

  /**
   * The name of the author.
   */
  val author: String,

  /**
   * Is this audio more like a music album than an audiobook?
   */
  val isMusic: Boolean,
) : Parcelable {
  override fun describeContents(): Int = 0

  /**
   * The write order must match createFromParcel: title, author, then isMusic as 1 or 0.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(title)
    dest.writeString(author)
    dest.writeInt(if (isMusic) 1 else 0)
  }

  companion object CREATOR : Parcelable.Creator<AudiobookInfo> {
    override fun createFromParcel(parcel: Parcel): AudiobookInfo =
      AudiobookInfo(parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0)

    override fun newArray(size: Int): Array<AudiobookInfo?> = arrayOfNulls(size)
  }
}
