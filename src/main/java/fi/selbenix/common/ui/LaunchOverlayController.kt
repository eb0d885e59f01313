/*
 * Shows an inflated launch overlay view on top of a container and fades it out on request. The
 * constructor shows the overlay at once. removeOverlay fades it to zero alpha over 500 ms and
 * detaches it when the fade ends. showOverlay cancels any running fade, restores full opacity and
 * re-adds the view if it was detached. The isVisible flag turns a repeated call of either method
 * into a logged no-op. With hideContainerView set, the container becomes visible on show and
 * invisible after the fade.
 */
package fi.selbenix.common.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import fi.selbenix.common.Log

@SuppressLint("InflateParams")
class LaunchOverlayController(activity: Activity,
                              layoutRes: Int,
                              private val containerView: ViewGroup,
                              private val hideContainerView: Boolean = false) {
    // region Private variables
    private val launchOverlay: View =
        LayoutInflater.from(activity).inflate(layoutRes, null)
    private var animation: ViewPropertyAnimator? = null
    private var isVisible = false
    // endregion

    // region Lifecycle
    init {
        showOverlay()
    }
    // endregion


    // region Public methods
    fun removeOverlay() {
        if (!isVisible) {
            Log.debug { "not visible" }
            return
        }

        isVisible = false

        animation = launchOverlay.animate()
            .setDuration(500)
            .alpha(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Clearing the field leaves a later showOverlay with no finished animation to
                    // cancel.
                    this@LaunchOverlayController.animation = null
                    containerView.removeView(launchOverlay)
                    if (hideContainerView) {
                        containerView.visibility = View.INVISIBLE
                    }
                }
            })
    }

    fun showOverlay() {
        if (isVisible) {
            Log.debug { "already visible" }
            return
        }

        isVisible = true

        animation?.cancel()
        animation = null

        launchOverlay.alpha = 1f

        // Android rejects adding a view that already has a parent, so it is only re-added after a
        // completed fade detached it.
        if (launchOverlay.parent == null) {
            containerView.addView(launchOverlay)
        }

        if (hideContainerView) {
            containerView.visibility = View.VISIBLE
        }
    }
    // endregion
}
