package fi.selbenix.booklibraryui.audiobooks

/**
 * A choice between a [saved] and a [synced] position, each with its elapsed time.
 */
data class PositionChoicePrompt(
    val saved: Position,
    val savedElapsed: Long,
    val synced: Position,
    val syncedElapsed: Long,
)
