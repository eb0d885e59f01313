/*
 * Works as a listener-set event that calls onRenderedFirstFrame on the listener it receives, and
 * as a log message source backed by an argument-free player handler.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.Player.Listener
import androidx.media3.common.util.ListenerSet.Event
import fi.selbenix.common.Log

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda61` : Event<Any?>, Log.LogMessage {
    public override fun invoke(p0: Any?) {
        (p0 as Listener).onRenderedFirstFrame()
    }

    public override fun message(): String {
        return AudiobookAudioPlayer.`$r8$lambda$ddV05AwBgV_r_DbunglBepTiTFo`()
    }
}
