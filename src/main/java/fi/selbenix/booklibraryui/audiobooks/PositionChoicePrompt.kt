package fi.selbenix.booklibraryui.audiobooks

/**
 * A choice between the local position and the one synced from another device, each with its
 * elapsed time in the book (ms).
 */
data class PositionChoicePrompt(
    val localPositionMarker: Position,
    val localDuration: Long,
    val otherDevicePositionMarker: Position,
    val otherDeviceDuration: Long,
)
