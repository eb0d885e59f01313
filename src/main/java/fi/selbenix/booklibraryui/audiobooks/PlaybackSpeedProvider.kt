package fi.selbenix.booklibraryui.audiobooks

/** The playback speeds offered; a speed's ordinal is its index in [speeds]. */
object PlaybackSpeedProvider {
    val speeds: List<PlaybackSpeed> =
        listOf(0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f).mapIndexed { index, value ->
            PlaybackSpeed(index, value, "${value.toString().trimEnd('0').trimEnd('.')}x")
        }

    val default: PlaybackSpeed = speeds[1]
}
