package fi.selbenix.common

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import fi.selbenix.ads.AdView

/**
 * Holds one ad view in a list or page. Tells its height change listener each new height (in
 * pixels) of the ad, e.g. to give the ad's list item room once the ad has loaded.
 */
class AdViewContainer(context: Context, val adView: AdView) : FrameLayout(context) {
    private var heightChangeListener: ((Int) -> Unit)? = null
    private var lastHeight = -1

    init {
        addView(adView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Sets the listener; it is told the current height at once when the ad has been laid out. */
    fun setHeightChangeListener(listener: ((Int) -> Unit)?) {
        heightChangeListener = listener
        if (lastHeight >= 0) listener?.invoke(lastHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (h != lastHeight) {
            lastHeight = h
            heightChangeListener?.invoke(h)
        }
    }

    fun didAppear() = adView.didAppear()

    fun didDisappear() = adView.didDisappear()

    fun dispose() {
        heightChangeListener = null
        adView.dispose()
    }
}
