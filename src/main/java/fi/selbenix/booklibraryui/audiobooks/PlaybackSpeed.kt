/*
 * Holds one playback speed as an ordinal, a float and a string.
 */
package fi.selbenix.booklibraryui.audiobooks

public data class PlaybackSpeed(val ordinal: Int, public val floatValue: Float, public val stringValue: String)
