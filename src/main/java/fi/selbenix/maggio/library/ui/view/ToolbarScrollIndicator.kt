package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.timesunion.newsapp.R

/**
 * The article swiper's top bar with a strip that shows which of [setNumSteps] pages is on screen
 * and follows the swipe between two pages. The strip is the child `m_scroll_indicator`, drawn
 * over `m_scroll_indicator_background`.
 */
class ToolbarScrollIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private var numSteps = 1
    private var currentStep = 0
    private var progress = 0f

    private val indicator: View?
        get() = findViewById(R.id.m_scroll_indicator)

    private val indicatorBackground: View?
        get() = findViewById(R.id.m_scroll_indicator_background)

    fun setNumSteps(numSteps: Int) {
        this.numSteps = numSteps.coerceAtLeast(1)
        updateIndicator()
    }

    fun setCurrentStep(step: Int) {
        currentStep = step.coerceIn(0, numSteps - 1)
        progress = currentStep.toFloat()
        updateIndicator()
    }

    /**
     * [percent] of the way from page [leftPageIndex] to the page on its right; -1 is the space
     * before the first page.
     */
    fun setScrollIndicatorProgress(percent: Float, leftPageIndex: Int, @Suppress("UNUSED_PARAMETER") direction: Int) {
        progress = (leftPageIndex + percent).coerceIn(0f, (numSteps - 1).toFloat())
        updateIndicator()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateIndicator()
    }

    private fun updateIndicator() {
        val indicator = indicator ?: return
        val totalWidth = indicatorBackground?.width?.takeIf { it > 0 } ?: width
        if (totalWidth <= 0) {
            return
        }
        val stepWidth = totalWidth / numSteps
        if (indicator.layoutParams.width != stepWidth) {
            indicator.layoutParams.width = stepWidth
            indicator.requestLayout()
        }
        indicator.translationX = progress * stepWidth
    }
}
