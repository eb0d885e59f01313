/*
 * Recognises taps, double taps, pans, pinch zoom with rotation, and flings in one pointer-input
 * loop, reporting each through its callback. The variables declared before awaitEachGesture
 * persist across gestures: press time, press count, the pending tap job and the fling and zoom
 * flags. This lets a second down within 250 ms become a double tap. A single tap is only delivered
 * by a delayed coroutine that nothing cancels first. Once every pointer lifts, a fling may be
 * reported, then the gesture's last InteractionType goes to onInteractionFinished.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.util.fastAny
import androidx.compose.ui.util.fastForEach
import kotlin.math.PI
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun PointerInputScope.detectZoomGesturesAndFling(
    panZoomLock: Boolean = false,
    onZoom: (Offset, Offset, Float, Float) -> Unit,
    onFling: (Velocity) -> Unit,
    onPan: (Offset) -> Unit,
    onTap: (Offset) -> Unit,
    onDoubleTap: (Offset) -> Unit,
    onTouched: () -> Unit,
    onInteractionFinished: (InteractionType) -> Unit,
) = coroutineScope {
    val doubleTapTimeout = 250L
    var lastPressTimestamp = 0L
    var lastPressCount = 0
    var press = Offset.Zero
    // Holds the pending single-tap job; cancelling it suppresses onTap when the press turns into a
    // double tap, pan, zoom or movement.
    var coroutine: Job? = null
    // Set by a double tap or a zoom to block the fling report at gesture end, and cleared after
    // every gesture.
    var hasFlinged = false
    // Once a gesture takes the zoom branch, later pure-pan events in that gesture still go to
    // onZoom rather than onPan.
    var isZooming = false
    awaitEachGesture {
        // Support for double tap and pan will introduce delay after releasing
        // finger because we need to wait for "is double tap?" event.
        val touchSlop = viewConfiguration.touchSlop
        val velocityTracker = VelocityTracker()
        var zoom = 1f
        var rotation = 0f
        var pan = Offset.Zero
        var pastTouchSlop = false
        var isPanZoomLockEnabled = false
        var interactionType: InteractionType? = null

        // requireUnconsumed = false counts the down even if another handler already consumed it.
        val firstDown = awaitFirstDown(requireUnconsumed = false)
        onTouched()
        val timeMillis = firstDown.uptimeMillis
        press = firstDown.position
        // With a previous down at 1000 ms and a new one at 1200 ms, the gap is 200 ≤ 250, so the
        // count becomes 2 and a double tap fires. At 1300 ms the gap is 300 and the count restarts
        // at 1.
        if ((timeMillis - lastPressTimestamp) <= doubleTapTimeout) {
            lastPressCount += 1
        } else {
            lastPressCount = 1
        }
        lastPressTimestamp = timeMillis
        if (lastPressCount == 2) {
            hasFlinged = true
            coroutine?.cancel()
            interactionType = InteractionType.DoubleTap
            onDoubleTap(press)
            // Resetting to 0 means a third quick press counts as 1 and schedules a fresh single
            // tap instead of a second double tap.
            lastPressCount = 0
        } else {
            interactionType = InteractionType.Tap
            // Launched in the outer scope so the delay runs alongside event handling; press is
            // read after the delay.
            coroutine = this@coroutineScope.launch {
                delay(doubleTapTimeout)
                onTap(press)
            }
        }

        do {
            val event = awaitPointerEvent()
            // A change consumed elsewhere ends the loop, so the gesture stops without further
            // callbacks.
            val canceled = event.changes.fastAny { it.isConsumed }
            if (!canceled) {
                val zoomChange = event.calculateZoom()
                val rotationChange = event.calculateRotation()
                val panChange = event.calculatePan()

                // Motion accumulates until it passes touch slop. A zoom of 1.1 over a centroid
                // size of 100 px gives 10 px of zoom motion to compare against touchSlop.
                if (!pastTouchSlop) {
                    zoom *= zoomChange
                    rotation += rotationChange
                    pan += panChange

                    val centroidSize = event.calculateCentroidSize(useCurrent = false)
                    val zoomMotion = abs(1 - zoom) * centroidSize
                    // Turns degrees into arc length at the centroid radius so rotation is measured
                    // in pixels like pan and zoom.
                    val rotationMotion = abs(rotation * PI.toFloat() * centroidSize / 180f)
                    val panMotion = pan.getDistance()

                    if (zoomMotion > touchSlop ||
                        rotationMotion > touchSlop ||
                        panMotion > touchSlop
                    ) {
                        pastTouchSlop = true
                        // Rotation is dropped for the rest of the gesture only when the lock is
                        // requested and rotation stayed under slop.
                        isPanZoomLockEnabled =
                            panZoomLock && rotationMotion < touchSlop // <- panZoomLock
                    }
                }

                if (pastTouchSlop) {
                    val centroid = event.calculateCentroid(useCurrent = false)
                    val effectiveRotation = if (isPanZoomLockEnabled) 0f else rotationChange // <- panZoomLock
                    if(!isZooming && effectiveRotation == 0f && zoomChange == 1f && panChange != Offset.Zero){
                        // pan
                        interactionType = InteractionType.Pan(centroid)
                        onPan(panChange)
                        coroutine?.cancel()
                        lastPressCount = 0
                    } else if (effectiveRotation != 0f || zoomChange != 1f || panChange != Offset.Zero ){
                        interactionType = InteractionType.Zoom(centroid)
                        onZoom(
                            centroid,
                            panChange,
                            zoomChange,
                            effectiveRotation,
                        )
                        isZooming = true
                        hasFlinged = true
                        coroutine?.cancel()
                        lastPressCount = 0
                    }
                    // Moved changes are consumed so other handlers ignore them, and only those
                    // positions feed the velocity tracker.
                    event.changes.fastForEach {
                        if (it.positionChange() != Offset.Zero) {
                            it.consume()
                            velocityTracker.addPosition(it.uptimeMillis, it.position)
                            coroutine?.cancel()
                            lastPressCount = 0
                        }
                    }
                }
            }
        } while (!canceled && event.changes.fastAny { it.pressed })

        // Float.MAX_VALUE as the maximum leaves the computed velocity effectively unclamped.
        val velocity = velocityTracker.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE))
        // A fling is reported only when this gesture had no zoom or double tap and ended with
        // nonzero velocity.
        if(!hasFlinged && (velocity.x != 0f || velocity.y != 0f)){
            interactionType = InteractionType.Fling
            onFling(
                velocityTracker.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE))
            )
            coroutine?.cancel()
        }
        interactionType?.let { onInteractionFinished(it) }
        hasFlinged = false
        isZooming = false
    }
}
