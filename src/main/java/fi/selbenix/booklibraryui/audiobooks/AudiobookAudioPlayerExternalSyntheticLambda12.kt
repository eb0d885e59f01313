/*
 * Adapts a one-argument function call to one of two handlers, casting the stored object and the
 * argument to the types that handler expects.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import java.net.URL

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda12`(
    @JvmField public val `$r8$classId`: Int,
    @JvmField public val `f$0`: Any?
) : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        // One class serves two lambdas, chosen by the class id
        return when (`$r8$classId`) {
            // Id 0 expects a player and a Throwable. Any other id expects a LocalNews3000Fragment
            // and a URL, so a mismatched pairing throws ClassCastException.
            0 -> AudiobookAudioPlayer.`$r8$lambda$hAnwWzm4Efc87YC__qrNYI51qHo`(`f$0` as AudiobookAudioPlayer, p0 as Throwable)
            else -> LocalNews3000Fragment.`$r8$lambda$B654YwugO8u7LJsiXe4tCB5eCSU`(`f$0` as LocalNews3000Fragment, p0 as URL)
        }
    }
}
