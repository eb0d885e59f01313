/*
 * Acts as an earlier run of the same user by posting straight to the stub's position endpoints
 * with the signed-in library's JWT. It then refreshes the position sync service until it knows
 * that position as another device's. Next it opens the book's details, presses listen, and waits
 * for the player to reach the posted track and offset. The order matters: the token comes before
 * startLibrary, the JWT before the posts, and the posted position before the refresh.
 */
package fi.selbenix.booklibraryui.position

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.service.media.MediaBrowserService
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.timesunion.newsapp.R
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerActivity
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService
import fi.selbenix.booklibraryui.audiobooks.ShadowRoutedMediaController
import fi.selbenix.booklibraryui.audiobooks.ShadowRoutedMediaSession
import fi.selbenix.booklibraryui.audiobooks.ShadowSessionTransportControls
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.common.Guid
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import stubs.StubServer

/**
 * A fresh run of the app (its own device key) signed in as the user whose earlier run reached a listening position
 * takes it up: the audiobook starts where that run was.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowSessionTransportControls::class, ShadowRoutedMediaSession::class, ShadowRoutedMediaController::class])
class PositionFromOtherRunTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val book = UUID.fromString("1b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3c03")

    @Test
    fun aFreshRunOfTheSameUserStartsTheAudiobookWhereTheEarlierRunWas() {
        val stub = startStubOnAppPort()
        try {
            // Set on the profile before startLibrary, so the library starts with the subscriber
            // token.
            UserProfile.newInstance(app).distfreeToken = "subscriber-token-1"
            val library = startLibrary()
            // The JWT is needed as the bearer token for the direct posts below.
            val jwt = awaitJwt()
            // The earlier run (another device key of the same user) reached 4 s into the second track.
            val user = post("userRegistration", "{}", jwt).getString("user_key")
            val device = post("deviceRegistration", "{\"user_key\":\"$user\"}", jwt).getString("device_key")
            // file_index 1 and position_in_file 4000 are the track index and millisecond offset
            // the final wait checks.
            post("position", """{"user_key":"$user","device_key":"$device","content_id":"$book","media_type":"audio",
                "audio":{"file_index":1,"position_in_file":4000,"progress":0.6,"date":"2026-01-02T10:00:00.000Z"}}""", jwt)

            bindPlayerService()
            val sync = Provider.positionSyncService
            // refresh is only called once the service and its state observable exist.
            awaitOnMainLooper { sync.get()?.value?.stateObservable != null }
            sync.get()!!.value!!.refresh()
            // The posted position has to appear as another device's latest audio position before
            // the book is opened.
            awaitOnMainLooper { sync.get()!!.value!!.latestAudioPositionOnOtherDevice(book) != null }
            // The details fragment is added straight into the content container, without
            // navigating to it.
            library.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, BookDetailsFragment.createBookDetailsFragment(Guid.newGuid(book.toString())!!)).commit()
            // The click waits until the listen button is actually shown.
            awaitOnMainLooper { library.findViewById<View>(R.id.book_details_listen_button)?.isShown == true }
            library.findViewById<View>(R.id.book_details_listen_button).performClick()
            Robolectric.buildActivity(AudiobookPlayerActivity::class.java, awaitStartedActivity()).setup()
            awaitOnMainLooper {
                val player = Provider.bookLibrary.get()?.getAudiobookPlayer()
                // A null playback state counts as 0, so the wait goes on until the player reports
                // a position; passing needs track index 1 and at least 4000 ms.
                player != null && player.currentTocEntryIndex == 1 && (player.playbackState?.position ?: 0) >= 4000
            }
        } finally {
            stub.stop()
        }
    }

    /**
     * Polls until the entitlements provider has a JWT; it is read through the library module's
     * Provider, named in full to keep it apart from the imported Provider.
     */
    private fun awaitJwt(): String {
        var jwt: String? = null
        awaitOnMainLooper {
            jwt = fi.selbenix.maggio.library.Provider.async?.entitlementsProvider?.jwt
            jwt != null
        }
        return jwt!!
    }

    private fun post(path: String, body: String, jwt: String): JSONObject {
        // The connection goes to StubServer.DEFAULT_PORT on the loopback address, not to a port
        // chosen at start.
        val connection = URL("http://127.0.0.1:${StubServer.DEFAULT_PORT}/books/positions/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $jwt")
        // The body is written as UTF-8, Kotlin's default for toByteArray.
        connection.outputStream.use { it.write(body.toByteArray()) }
        // An error status makes HttpURLConnection's inputStream throw, so a rejected post fails
        // the test here.
        return JSONObject(connection.inputStream.use { it.readBytes().decodeToString() })
    }

    /** Robolectric binds no service by itself: the player's media browser gets the real service's binder. */
    private fun bindPlayerService() {
        // The service is created but never started.
        val service = Robolectric.buildService(AudiobookPlayerService::class.java).create().get()
        val binder = service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudiobookPlayerService::class.java), binder)
        // mediaSession is private, so reflection reads it from the created service.
        val session = AudiobookPlayerService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service)
        ShadowSessionTransportControls.session = (session as android.support.v4.media.session.MediaSessionCompat).mediaSession as android.media.session.MediaSession
    }
}
