/*
 * Holds the look of a news tab's article browser as Gson reads it, keeping the raw color strings
 * rather than parsed colors. Each color getter parses its string on every read and falls back to a
 * fixed default, so a missing or malformed value never fails. The class passes through Parcels
 * with the color strings, the counter flag and the close mode written and read in one fixed order.
 */
package fi.selbenix.maggio.library.news.configuration

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.model.ArticleCloseMode

/**
 * How a news tab's article browser looks ("articles_display" in a tab's "news_feed"): the colors
 * of its bar and of the paywall meter strip ("#RRGGBB" or "#AARRGGBB"), whether it counts the
 * articles, and how it is closed.
 */
data class NewsArticlesDisplayConfiguration(
    @SerializedName("paymeter_background_color") val paymeterBackgroundColorString: String? = null,
    @SerializedName("paymeter_text_color") val paymeterTextColorString: String? = null,
    @SerializedName("foreground_color") val articleBrowserForegroundColorString: String? = null,
    @SerializedName("tint_color") val articleBrowserTintColorString: String? = null,
    @SerializedName("divider_color") val articleBrowserDividerColorString: String? = null,
    @SerializedName("show_article_counter") val showArticleCounter: Boolean = false,
    @SerializedName("close_mode") val articleCloseMode: ArticleCloseMode? = null,
) : Parcelable {

    /**
     * An unset or unparsable string gives the default; for example, "#zz" yields Color.DKGRAY.
     */
    val paymeterBackgroundColor: Int get() = color(paymeterBackgroundColorString, Color.DKGRAY)
    val paymeterTextColor: Int get() = color(paymeterTextColorString, Color.WHITE)
    val articleBrowserForegroundColor: Int get() = color(articleBrowserForegroundColorString, Color.BLACK)
    val articleBrowserTintColor: Int get() = color(articleBrowserTintColorString, Color.BLACK)
    val articleBrowserDividerColor: Int get() = color(articleBrowserDividerColorString, Color.LTGRAY)

    /**
     * Reads in the same order writeToParcel writes. The close mode comes back from its enum name,
     * and null stays null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readString()?.let { ArticleCloseMode.valueOf(it) },
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(paymeterBackgroundColorString)
        parcel.writeString(paymeterTextColorString)
        parcel.writeString(articleBrowserForegroundColorString)
        parcel.writeString(articleBrowserTintColorString)
        parcel.writeString(articleBrowserDividerColorString)
        // The boolean is written as one byte; any nonzero byte reads back as true.
        parcel.writeByte(if (showArticleCounter) 1 else 0)
        parcel.writeString(articleCloseMode?.name)
    }

    override fun describeContents() = 0

    /**
     * runCatching turns the exception parseColor throws on a bad string into null, so the default
     * is used.
     */
    private fun color(value: String?, default: Int): Int =
        value?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: default

    /**
     * The companion is named CREATOR so that Android finds it as the static CREATOR field that
     * Parcelable needs.
     */
    companion object CREATOR : Parcelable.Creator<NewsArticlesDisplayConfiguration> {
        override fun createFromParcel(parcel: Parcel) = NewsArticlesDisplayConfiguration(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NewsArticlesDisplayConfiguration>(size)
    }
}
