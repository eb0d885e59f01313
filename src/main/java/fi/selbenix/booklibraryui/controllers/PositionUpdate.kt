package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.common.Guid

/**
 * Pairs an update-mode flag with a callback receiving the book's guid, its reading position and
 * its listening position. Either position may be null.
 */
data class PositionUpdate(
    val continuousUpdates: Boolean,
    val callback: (guid: Guid, marker: PositionMarker?, position: Position?) -> Unit,
)
