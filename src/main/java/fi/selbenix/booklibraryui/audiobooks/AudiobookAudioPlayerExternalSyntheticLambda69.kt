/*
 * Two-argument callback that forwards the player, a Unit result and a Throwable to a player
 * handler, where either of the last two may be null.
 */
package fi.selbenix.booklibraryui.audiobooks

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda69`(
    @JvmField public val `f$0`: AudiobookAudioPlayer
) : Function2<Any?, Any?, Any?> {
    public override fun invoke(p0: Any?, p1: Any?): Any? {
        return AudiobookAudioPlayer.`$r8$lambda$vdV5c07iJVp_XqVZIzlRKZ2qJKQ`(`f$0`, p0 as Unit?, p1 as Throwable?)
    }
}
