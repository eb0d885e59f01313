package fi.selbenix.common.notifications

import android.os.Parcel
import android.os.Parcelable

/**
 * A push alert (its title and text) handed to an activity in an intent extra
 * ("notification_description"), to be shown to the user there.
 */
class NotificationAlertDescription(
    val title: String?,
    val body: String?,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(body)
    }

    companion object {
        const val EXTRA_KEY = "notification_description"

        @JvmField
        val CREATOR: Parcelable.Creator<NotificationAlertDescription> =
            object : Parcelable.Creator<NotificationAlertDescription> {
                override fun createFromParcel(source: Parcel) =
                    NotificationAlertDescription(source.readString(), source.readString())

                override fun newArray(size: Int) = arrayOfNulls<NotificationAlertDescription>(size)
            }
    }
}
