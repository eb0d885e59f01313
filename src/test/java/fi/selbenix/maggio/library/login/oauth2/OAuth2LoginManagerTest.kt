/*
 * Tests OAuth2LoginManager through its sign-in dialog under Robolectric, with the token endpoint
 * served by a StubServer. Each test builds a manager whose token URL comes from the stub's baseUrl
 * and whose coroutine scope runs on the main dispatcher. submitSignInDialog shows the dialog on a
 * fresh activity, fills both fields and presses the positive button. await then polls the expected
 * outcome while idling the main looper, because work dispatched to Dispatchers.Main only runs when
 * that looper is idled. tearDown cancels the scope before stopping the stub.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.timesunion.newsapp.R
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.OAuth2Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OAuth2LoginManagerTest {
    private val server = StubServer.start(0)
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the scope's other
     * children, such as the credentials collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private val manager = OAuth2LoginManager(
        app,
        OAuth2Config().apply { tokenUrl = "${server.baseUrl()}/oauth2/token" },
        UrlAsyncFactory(AppdataNetworkingImpl(app)),
        null,
        scope,
    )

    @After
    fun tearDown() {
        // Cancelling the scope ends the collector launched in the sign-in test, so it does not
        // outlive the test.
        scope.cancel()
        server.stop()
    }

    @Test
    fun signingInThroughTheDialogStoresTheProvidersTokenAsTheUsersToken() {
        var changes = 0
        manager.credentialsDidChangeFlow.onEach { changes++ }.launchIn(scope)
        // The launched collector only subscribes once the main looper runs, so without this a
        // change made during sign-in could be missed.
        ShadowLooper.idleMainLooper()

        submitSignInDialog("subscriber@example.com", "secret")
        // Sign-in completes asynchronously, so the test waits for a token before checking it.
        await { manager.currentAccessToken != null }

        assertEquals("subscriber-token-1", manager.currentAccessToken)
        assertEquals("subscriber@example.com", manager.getUserName())
        val profile = UserProfile.newInstance(app)
        assertEquals("subscriber-token-1", profile.distfreeToken)
        // The check is for at least one emission, not exactly one, because the flow may emit more
        // than once during sign-in.
        assertTrue(changes >= 1)

        var idToken: String? = null
        // idToken suspends, so it is called from the scope and awaited like the sign-in. The test
        // only checks that it yields a value.
        scope.launch { idToken = manager.idToken() }
        await { idToken != null }

        // Logging out must clear both the manager's token and the token stored in the user
        // profile.
        manager.logOut()
        assertNull(manager.currentAccessToken)
        assertNull(profile.distfreeToken)
    }

    @Test
    fun anEmptyPasswordIsRefusedWithTheAppsMessage() {
        submitSignInDialog("subscriber@example.com", "")
        val message = app.getString(R.string.ui_login_error_credentials_refused)
        // A refused sign-in shows a toast with the app's own string, and no token is set.
        await { ShadowToast.getTextOfLatestToast() == message }
        assertNull(manager.currentAccessToken)
    }

    private fun submitSignInDialog(user: String, password: String) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager.login(activity)
        // The dialog that login just showed is the latest one Robolectric recorded.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.m_oauth2_user_name)!!.setText(user)
        dialog.findViewById<EditText>(R.id.m_oauth2_password)!!.setText(password)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Fails with "timed out" after 20 seconds. The 10 ms sleeps give network threads time to
     * progress between looper runs.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }
}
