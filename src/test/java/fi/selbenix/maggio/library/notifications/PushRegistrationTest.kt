/*
 * Checks that a push token stored before any app config exists is held back rather than
 * registered, and is posted to the config's registration URL only after the config is set and
 * deferred requests are sent. The stub server keeps what it receives, and registrations() reads
 * that record back as a JSON array. The test depends on this order: store the token, attempt
 * registration, set the config, then call sendDeferredRequests.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.urldownload.awaitOnMainLooper
import fi.selbenix.maggio.library.UserProfile
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushRegistrationTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own stub, and stopStub stops
     * it; recorded registrations never carry over.
     */
    private val stub = StubServer.start(0)

    @After
    fun stopStub() = stub.stop()

    private fun registrations(): JSONArray = JSONArray(URL("${stub.baseUrl()}/push/registrations").readText())

    @Test
    fun aRegistrationMadeBeforeTheAppConfigIsSentToTheRegistrationUrlAfterTheConfigArrives() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val preferences = context.getSharedPreferences("push-test", Context.MODE_PRIVATE)
        val userProfile = UserProfile.newInstance(context)
        val configProvider = PushNotificationConfigProvider(userProfile)
        val requestHandler = NotificationRequestHandler(URLDownloadQueue("push test", context), configProvider)
        val registerer = PushNotificationRegisterer(
            context, userProfile, configProvider, preferences, requestHandler, AppInstallIdentifier(preferences),
        )
        FirebaseTokenUpdateListener.storeToken(preferences, "token-1")

        registerer.updateRegistrationIfNeeded()
        awaitOnMainLooper { true }
        // No config has been set yet, so there is no registration_url, and the stub must still
        // hold nothing.
        assertEquals(0, registrations().length())

        val config = """{"richie_app_id": "push-test", "push_notifications_configuration": {"push_app_id": "push-test",
            "registration_url": "${stub.baseUrl()}/push/registrations",
            "topics": [{"id": "breaking", "auto_enable": true, "name": "Breaking"}]}}"""
        userProfile.setAppConfig(config, null)
        // Setting the config is not what the test waits on; this call sends out the request held
        // back earlier.
        requestHandler.sendDeferredRequests()
        awaitOnMainLooper { registrations().length() == 1 }

        // Each entry of the stub's array is itself a JSON string, so it is read with getString and
        // then parsed.
        val registration = JSONObject(registrations().getString(0))
        assertEquals("token-1", registration.getString("token"))
    }
}
