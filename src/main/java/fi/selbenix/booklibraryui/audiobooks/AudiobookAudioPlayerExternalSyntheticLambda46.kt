/*
 * Dispatches a one-argument call by class id. With 0, the stored player and a MediaPlayerWrapper
 * go to a player handler; otherwise, a stored function and a Throwable go to
 * PositionSyncNetworking.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.position.PositionSyncNetworking

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda46`(
    @JvmField public val `$r8$classId`: Int,
    @JvmField public val `f$0`: Any?
) : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> AudiobookAudioPlayer.`$r8$lambda$fKZD_FEDL6g0x4zrsSsEV3JdA7w`(`f$0` as AudiobookAudioPlayer, p0 as MediaPlayerWrapper)
            else -> PositionSyncNetworking.`$r8$lambda$lnh0MN6Oa9kjeD3ZvLOTzZpQj3k`(`f$0` as Function1<*, *>, p0 as Throwable)
        }
    }
}
