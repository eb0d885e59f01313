/*
 * Wraps a stored Kotlin function as a reactive Function. Each apply call forwards the incoming
 * value and that function to a player handler.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.rxjava.functions.Function

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda13`(
    @JvmField public val `f$0`: Function1<*, *>
) : Function<Any?, Any?> {
    public override fun apply(p0: Any?): Any? {
        return AudiobookAudioPlayer.`$r8$lambda$L4mXZW4Yd_RousFsQKCHHpgQEQM`(p0, `f$0`)
    }
}
