/*
 * Passes its argument, cast to MediaPlayerWrapper, to a stateless player handler and returns that
 * handler's result.
 */
package fi.selbenix.booklibraryui.audiobooks

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda25` : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        return AudiobookAudioPlayer.`$r8$lambda$ESBFdXPnmRB1wM9XELJZR0dlfrU`(p0 as MediaPlayerWrapper)
    }
}
