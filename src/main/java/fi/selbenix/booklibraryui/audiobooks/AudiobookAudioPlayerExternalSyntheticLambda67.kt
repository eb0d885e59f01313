/*
 * Captures a flag and a player, then hands both plus the received Single to a player handler; a
 * non-Single argument fails the cast.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.rxjava.Single

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda67`(
    @JvmField public val `f$0`: Boolean,
    @JvmField public val `f$1`: AudiobookAudioPlayer
) : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        return AudiobookAudioPlayer.`$r8$lambda$NVu78IX3jVmSyCA6sSoh_E717iQ`(`f$0`, `f$1`, p0 as Single<*>)
    }
}
