package fi.selbenix.booklibraryui.audiobooks

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Process
import android.service.media.MediaBrowserService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's media session service, which Robolectric leaves out: a controller's transport controls reach the
 * session's callback binder, as the system routes them, so the session's callbacks run with the caller's info.
 */
@Implements(MediaController.TransportControls::class)
class ShadowSessionTransportControls {
    @Implementation
    protected fun play() = dispatch("onPlay")

    @Implementation
    protected fun pause() = dispatch("onPause")

    @Implementation
    protected fun stop() = dispatch("onStop")

    @Implementation
    protected fun fastForward() = dispatch("onFastForward")

    @Implementation
    protected fun rewind() = dispatch("onRewind")

    @Implementation
    protected fun seekTo(position: Long) = dispatch("onSeekTo", position)

    @Implementation
    protected fun skipToQueueItem(id: Long) = dispatch("onSkipToTrack", id)

    @Implementation
    protected fun sendCustomAction(action: String, args: Bundle?) = dispatch("onCustomAction", action, args)

    private fun dispatch(name: String, vararg args: Any?) {
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session!!)
        val method = stub.javaClass.methods.first { it.name == name && it.parameterCount == 3 + args.size }
        method.invoke(stub, "com.timesunion.newsapp", Process.myPid(), Process.myUid(), *args)
    }

    companion object {
        /** The session the controls reach (the app has one: the player service's). */
        var session: MediaSession? = null
    }
}

/** The same service's other direction: a session's metadata reaches the controllers made for it. */
@Implements(MediaSession::class)
class ShadowRoutedMediaSession : org.robolectric.shadows.ShadowMediaSession() {
    @Implementation
    protected fun setMetadata(metadata: android.media.MediaMetadata?) {
        ShadowRoutedMediaController.controllers.forEach { controller ->
            val shadow = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowMediaController>(controller)
            shadow.setMetadata(metadata)
            shadow.executeOnMetadataChanged(metadata)
        }
    }
}

@Implements(MediaController::class)
class ShadowRoutedMediaController : org.robolectric.shadows.ShadowMediaController() {
    @org.robolectric.annotation.RealObject
    private lateinit var controller: MediaController

    @Implementation
    override fun __constructor__(context: android.content.Context, token: MediaSession.Token) {
        super.__constructor__(context, token)
        controllers += controller
    }

    companion object {
        val controllers = mutableListOf<MediaController>()
    }
}

/**
 * Robolectric binds no service by itself: the app's media browser gets the real player service's binder, and
 * the transport controls reach its session (with the shadows above in the test's config).
 */
internal fun bindPlayerService(app: Application) {
    val service = Robolectric.buildService(AudiobookPlayerService::class.java).create().get()
    val binder = service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE))
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudiobookPlayerService::class.java), binder)
    val session = AudiobookPlayerService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service)
    ShadowSessionTransportControls.session = (session as android.support.v4.media.session.MediaSessionCompat).mediaSession as MediaSession
}
