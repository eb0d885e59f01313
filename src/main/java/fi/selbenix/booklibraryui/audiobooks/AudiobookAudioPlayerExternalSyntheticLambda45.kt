/*
 * Produces log message text by calling an argument-free player handler each time message is
 * requested.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda45` : Log.LogMessage {
    public override fun message(): String {
        return AudiobookAudioPlayer.`$r8$lambda$_AB6t5O1DgO3P_uV_LL_3AgJWmQ`()
    }
}
