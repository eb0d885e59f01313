/*
 * Casts its single argument to MediaPlayerWrapper and passes it to a player handler, capturing no
 * state.
 */
package fi.selbenix.booklibraryui.audiobooks

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda21` : Function1<Any?, Any?> {
    public override fun invoke(p0: Any?): Any? {
        return AudiobookAudioPlayer.`$r8$lambda$sLv8AlLizwiyb0fhm_vDbqPhyiA`(p0 as MediaPlayerWrapper)
    }
}
