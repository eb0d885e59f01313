/*
 * Adapts a stored Kotlin function into a reactive Function whose apply forwards the input and that
 * function to one of two handlers chosen by class id.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.position.PositionSyncNetworking
import fi.selbenix.booklibraryui.position.`PositionSyncNetworking$$ExternalSyntheticLambda8`
import fi.selbenix.rxjava.functions.Function

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda5`(
    function: Function1<*, *>,
    classId: Int
) : Function<Any?, Any?> {
    /**
     * Unlike the sibling classes, the constructor takes the function first and the class id
     * second.
     */
    @JvmField public val `$r8$classId`: Int = classId
    @JvmField public val `f$0`: Function1<*, *> = function

    public override fun apply(p0: Any?): Any? {
        return when (`$r8$classId`) {
            // Id 0 needs the stored function to be an
            // `AudiobookAudioPlayer$$ExternalSyntheticLambda4`, and any other id needs a
            // `PositionSyncNetworking$$ExternalSyntheticLambda8`; any other function type throws
            // ClassCastException.
            0 -> AudiobookAudioPlayer.`$r8$lambda$Vpp5_P9wL3YWjqz1vmmtfcFR3eQ`(`f$0` as `AudiobookAudioPlayer$$ExternalSyntheticLambda4`, p0)
            else -> PositionSyncNetworking.`$r8$lambda$5q_MDqv8le9oMa_FxUoNv38jy2A`(`f$0` as `PositionSyncNetworking$$ExternalSyntheticLambda8`, p0)
        }
    }
}
