package fi.selbenix.common.utils

import android.content.res.ColorStateList

/**
 * Builds a ColorStateList entry by entry. Android uses the first entry whose states match, so add
 * the catch-all (null state) last.
 */
class ColorStateListBuilder private constructor() {
    private val states = mutableListOf<IntArray>()
    private val colors = mutableListOf<Int>()

    /** [state] is a state attribute (negated for "not"), or null for any state. */
    fun addState(state: Int?, color: Int) {
        states += if (state == null) intArrayOf() else intArrayOf(state)
        colors += color
    }

    companion object {
        @JvmStatic
        fun build(block: ColorStateListBuilder.() -> Unit): ColorStateList {
            val builder = ColorStateListBuilder()
            builder.block()
            return ColorStateList(builder.states.toTypedArray(), builder.colors.toIntArray())
        }
    }
}
