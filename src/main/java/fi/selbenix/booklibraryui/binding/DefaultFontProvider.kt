package fi.selbenix.booklibraryui.binding

import android.content.Context
import android.graphics.Typeface

/** The fonts the book library uses without a host provider: bold for titles, the system font elsewhere. */
class DefaultFontProvider(@Suppress("unused") private val context: Context) : DataBindingValueProvider.Fonts {
    override fun font(name: String): Typeface? =
        if (name.contains("Title") || name.contains("Value")) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
}
