/*
 * Checks that a KeyValueStore entry given a maximum age is gone once that age has passed and the
 * store is rebuilt from its file, while an entry set without one survives the reload.
 */
package fi.selbenix.ads

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.interfaces.Clock
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KeyValueStoreTest {
    private class TestClock(var millis: Long) : Clock {
        override val currentDate: Date
            get() = Date(millis)
    }

    @Test
    fun aStoredValueOlderThanItsMaxAgeIsGoneAfterReloading() {
        val file = File(ApplicationProvider.getApplicationContext<Application>().filesDir, "ad_key_values.json")
        val clock = TestClock(1_000_000)
        // Runnable::run runs each task it is handed at once on the test thread, so nothing the
        // store schedules is left pending when the second store reads the same file.
        KeyValueStore(file, Runnable::run, clock).apply {
            set("segment", "sports", 60.0)
            set("consent", "granted")
        }

        // 61 000 ms is 61 s, which is past the 60.0 given to "segment" when that age is counted in
        // seconds; "consent" has no age, so it stays.
        clock.millis += 61_000
        val reloaded = KeyValueStore(file, Runnable::run, clock).apply { readPersistedValues() }

        assertNull(reloaded.get("segment"))
        assertEquals("granted", reloaded.get("consent"))
    }
}
