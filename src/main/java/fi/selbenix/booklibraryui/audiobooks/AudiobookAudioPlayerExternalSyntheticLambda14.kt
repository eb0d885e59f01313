/*
 * Holds a TocEntry, a single-value subject and a player. On invoke it hands all three, plus the
 * received Throwable, to a player handler.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.rxjava.subjects.SingleSubject

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda14`(
    player: AudiobookAudioPlayer,
    entry: TocEntry,
    subject: SingleSubject<*>
) : Function1<Any?, Any?> {
    @JvmField public val `f$0`: TocEntry = entry
    @JvmField public val `f$1`: SingleSubject<*> = subject
    /**
     * The constructor takes the player first, but the player is stored and passed last.
     */
    @JvmField public val `f$2`: AudiobookAudioPlayer = player

    public override fun invoke(p0: Any?): Any? {
        return AudiobookAudioPlayer.`$r8$lambda$iuBY0uHGkj_rFB3DBMtsh4SH0mk`(`f$0`, `f$1`, `f$2`, p0 as Throwable)
    }
}
