/*
 * Describes a text style (font name, size, line height mode, color and uppercase flag) that can be
 * passed between components as a Parcelable. The parcel constructor reads each field in exactly
 * the order writeToParcel writes it, so adding or reordering a field means changing both together.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable

class TextViewStyleConfiguration(
    val fontName: String,
    val fontSize: Float,
    val lineHeightMode: LineHeightMode,
    val color: Int,
    val uppercase: Boolean = false,
): Parcelable {
    /**
     * readParcelable uses LineHeightMode's class loader, and the !! throws if a null mode was
     * written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readFloat(),
        parcel.readParcelable(LineHeightMode::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fontName)
        parcel.writeFloat(fontSize)
        parcel.writeParcelable(lineHeightMode, flags)
        parcel.writeInt(color)
        // Parcel has no boolean writer here, so true is stored as byte 1 and read back as any
        // nonzero byte.
        parcel.writeByte(if (uppercase) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TextViewStyleConfiguration> {
        override fun createFromParcel(parcel: Parcel): TextViewStyleConfiguration {
            return TextViewStyleConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<TextViewStyleConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
