package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.ui.geometry.Rect

/** A link on a page: its target and its area as fractions (0..1) of the page's width and height. */
data class Link(val url: String, val area: Rect)
