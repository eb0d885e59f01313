/*
 * Returns log message text produced by a player handler that takes no arguments, capturing no
 * state.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda72` : Log.LogMessage {
    public override fun message(): String {
        return AudiobookAudioPlayer.`$r8$lambda$76JR5rWdPW_CeRaCHFuZaHD6U2g`()
    }
}
