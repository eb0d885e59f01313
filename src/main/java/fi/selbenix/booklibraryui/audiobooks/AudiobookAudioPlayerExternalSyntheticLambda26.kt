/*
 * Stateless callback that casts the argument to MediaPlayerWrapper and returns what the player
 * handler gives back.
 */
package fi.selbenix.booklibraryui.audiobooks

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda26` : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        return AudiobookAudioPlayer.`$r8$lambda$qwLgImZftgtTIqGBimIZgnTfhxQ`(p0 as MediaPlayerWrapper)
    }
}
