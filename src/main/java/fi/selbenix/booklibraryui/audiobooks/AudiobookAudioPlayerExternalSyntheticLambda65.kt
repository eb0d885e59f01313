/*
 * Captures a player and a long value, then passes both, along with the received
 * MediaPlayerWrapper, to a player handler.
 */
package fi.selbenix.booklibraryui.audiobooks

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda65`(
    @JvmField public val `f$0`: AudiobookAudioPlayer,
    @JvmField public val `f$1`: Long
) : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        return AudiobookAudioPlayer.`$r8$lambda$GNAnyj8T3Pecuap4Oi0mb1a7GM8`(`f$0`, `f$1`, p0 as MediaPlayerWrapper)
    }
}
