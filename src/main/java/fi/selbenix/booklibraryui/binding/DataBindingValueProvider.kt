package fi.selbenix.booklibraryui.binding

import android.graphics.Typeface

/** The host's colours and fonts for the book library, looked up by the names the layouts bind. */
interface DataBindingValueProvider {
    interface Fonts {
        /** The typeface for [name] (e.g. "bookListItemTitleFont"), or null for the default. */
        fun font(name: String): Typeface?
    }

    interface Colors {
        /** The colour (ARGB) for [name] (e.g. "mainBackgroundColor"), or null for the default. */
        fun color(name: String): Int?
    }
}
