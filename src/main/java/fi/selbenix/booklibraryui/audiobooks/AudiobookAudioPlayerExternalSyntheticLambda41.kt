/*
 * Supplies log message text from one of two argument-free handlers. Class id 0 asks the player,
 * and any other id asks CompositionFragment's adapter listener.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.fragments.`CompositionFragment$adapterListener$1`
import fi.selbenix.common.Log

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda41`(
    @JvmField public val `$r8$classId`: Int
) : Log.LogMessage {
    public override fun message(): String {
        return when (`$r8$classId`) {
            0 -> AudiobookAudioPlayer.`$r8$lambda$BQFvb4vM4wH_ma_IP2OdWXFDHts`()
            else -> `CompositionFragment$adapterListener$1`.`$r8$lambda$_daIjAMRcmPEcF819iLkqJnKX9Q`()
        }
    }
}
