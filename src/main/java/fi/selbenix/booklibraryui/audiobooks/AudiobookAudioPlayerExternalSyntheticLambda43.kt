/*
 * Stateless callback that forwards its argument, cast to MediaPlayerWrapper, to a player handler
 * and returns the result.
 */
package fi.selbenix.booklibraryui.audiobooks

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda43` : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        return AudiobookAudioPlayer.`$r8$lambda$QjatKCNvn9_w_4CQA5H1mQPv5Z0`(p0 as MediaPlayerWrapper)
    }
}
