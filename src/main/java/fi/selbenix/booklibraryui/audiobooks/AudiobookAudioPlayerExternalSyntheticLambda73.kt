/*
 * Casts its argument to MediaPlayerWrapper and hands it to a player handler, holding no fields of
 * its own.
 */
package fi.selbenix.booklibraryui.audiobooks

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda73` : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        return AudiobookAudioPlayer.`$r8$lambda$9d__WDS6a5QTFfKFLTyhNUtrrDY`(p0 as MediaPlayerWrapper)
    }
}
