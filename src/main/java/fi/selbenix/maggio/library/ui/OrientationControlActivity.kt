package fi.selbenix.maggio.library.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base activity of the library's screens. Phones are held in portrait; large screens
 * (smallest width 600 dp and up) turn freely. A full-screen video may lift the limit for a while
 * with [enableFullOrientationSupport].
 */
open class OrientationControlActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDefaultOrientationSupport()
    }

    fun hideActionBar() {
        supportActionBar?.hide()
    }

    fun enableFullOrientationSupport() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    fun setDefaultOrientationSupport() {
        requestedOrientation = if (resources.configuration.smallestScreenWidthDp >= LARGE_SCREEN_MIN_WIDTH_DP) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    private companion object {
        const val LARGE_SCREEN_MIN_WIDTH_DP = 600
    }
}
