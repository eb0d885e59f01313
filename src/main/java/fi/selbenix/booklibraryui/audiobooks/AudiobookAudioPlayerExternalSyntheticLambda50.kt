/*
 * Routes a one-argument call by class id. With 0, the stored player and a MediaPlayerWrapper go to
 * a player handler; otherwise, the stored PositionSyncNetworking and a URLDownload go to its
 * handler.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.position.PositionSyncNetworking
import fi.selbenix.common.urldownload.URLDownload

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda50`(
    @JvmField public val `$r8$classId`: Int,
    @JvmField public val `f$0`: Any?
) : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> AudiobookAudioPlayer.`$r8$lambda$19v1T30D_SD1IQHUTtudkjEy1fs`(`f$0` as AudiobookAudioPlayer, p0 as MediaPlayerWrapper)
            else -> PositionSyncNetworking.`$r8$lambda$7BK6YLGLUKWkm8agXrKBKd3Yw8A`(`f$0` as PositionSyncNetworking, p0 as URLDownload)
        }
    }
}
