/*
 * Acts as both a listener-set event and a log message source. The invoke method ignores the class
 * id and gives the listener the media metadata of the player that owns the stored
 * ComponentListener, while message picks its handler by class id.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.Player.Listener
import androidx.media3.common.util.ListenerSet.Event
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ExoPlayerImpl.ComponentListener
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.`EditionPresenterImpl$downloadEdition$downloadOperation$1`
import java.util.UUID

public /* synthetic */ class `AudiobookAudioPlayer$$ExternalSyntheticLambda58`(
    @JvmField public val `$r8$classId`: Int,
    @JvmField public val `f$0`: Any?
) : Event<Any?>, Log.LogMessage {
    // Listener event, used regardless of the class id
    public override fun invoke(p0: Any?) {
        (p0 as Listener).onMediaMetadataChanged((`f$0` as ComponentListener).`this$0`.mediaMetadata)
    }

    public override fun message(): String {
        return when (`$r8$classId`) {
            // Id 0 casts the stored object to ExoPlayer and other ids cast it to UUID, while
            // invoke casts it to ComponentListener, so an instance suits only the interface that
            // matches its stored object.
            0 -> AudiobookAudioPlayer.`$r8$lambda$V7lQ3m43zlecWY2yesLbvaaAdGk`(`f$0` as ExoPlayer)
            else -> `EditionPresenterImpl$downloadEdition$downloadOperation$1`.`$r8$lambda$7Re4lA8lwrSHk6p_va_DDamQbKY`(`f$0` as UUID)
        }
    }
}
