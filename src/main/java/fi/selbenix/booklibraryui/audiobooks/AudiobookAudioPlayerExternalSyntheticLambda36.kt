/*
 * Casts the incoming value to MediaPlayerWrapper and forwards it to a player handler; no state is
 * captured.
 */
package fi.selbenix.booklibraryui.audiobooks

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda36` : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        return AudiobookAudioPlayer.`$r8$lambda$_lxbgZMkvMW6kLj1yaaapkaeVYA`(p0 as MediaPlayerWrapper)
    }
}
