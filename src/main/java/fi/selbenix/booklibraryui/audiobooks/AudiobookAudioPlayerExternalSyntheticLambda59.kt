package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda59` : Log.LogMessage {
    /**
     * Captures no fields; the text comes only from the static method.
     */
    public override fun message(): String {
        return AudiobookAudioPlayer.`$r8$lambda$gBtCh15ceejRMZudXzP4OVJEVSA`()
    }
}
