/*
 * Supplies log message text when asked, by calling a player handler that takes no arguments.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda34` : Log.LogMessage {
    public override fun message(): String {
        return AudiobookAudioPlayer.`$r8$lambda$iv6FeZmgwG3c3PBK3EF6pck90w8`()
    }
}
