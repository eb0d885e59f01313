package fi.selbenix.booklibraryui.binding

import android.graphics.drawable.Drawable

/** A drawable of a state list: shown in [state] (an android.R.attr state; null for the default), with an optional layer [id]. */
data class DrawableItem(val drawable: Drawable, val state: Int? = null, val id: Int? = null)
