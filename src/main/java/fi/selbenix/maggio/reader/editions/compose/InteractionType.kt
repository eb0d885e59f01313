package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.ui.geometry.Offset

/** How a gesture on the reader's pages ended. */
sealed class InteractionType {
    object Tap : InteractionType()
    object DoubleTap : InteractionType()
    data class Pan(val centroid: Offset) : InteractionType()
    data class Zoom(val centroid: Offset) : InteractionType()
    object Fling : InteractionType()
}
