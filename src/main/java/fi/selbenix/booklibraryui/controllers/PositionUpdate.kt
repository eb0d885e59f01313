package fi.selbenix.booklibraryui.controllers

/**
 * Pairs an update-mode flag with a callback receiving the finished state, the position and the
 * book. Position and book may be null.
 */
data class PositionUpdate(
    val continuousUpdates: Boolean,
    val callback: (finished: Boolean, position: Position?, book: Books.Book?) -> Unit,
)
