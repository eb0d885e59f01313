/*
 * Turns each touch that lifts close to where it went down, before the long-press timeout, into a
 * tap at the lift point.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Reports single taps on the page without consuming them, so the swiper's own gestures (pan,
 * zoom, double tap) still see every touch.
 */
@Composable
internal fun TapDetection(onTap: (Offset) -> Unit) {
    // The pointerInput block is keyed on Unit and never restarts, so it reads the latest onTap
    // through this state instead of the first one.
    val currentOnTap = rememberUpdatedState(onTap)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // A cancelled gesture ends here with no tap.
                    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                    val moved = (up.position - down.position).getDistance()
                    val duration = up.uptimeMillis - down.uptimeMillis
                    // A lift 3 px away after 120 ms is a tap; a drag past the slop or a long press
                    // is not.
                    if (moved < viewConfiguration.touchSlop && duration < viewConfiguration.longPressTimeoutMillis) {
                        currentOnTap.value(up.position)
                    }
                }
            }
    )
}
