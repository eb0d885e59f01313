package fi.selbenix.common.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object CompatUtils {
    /** The fragment manager that holds the fragment, or null when it is not added. */
    @JvmStatic
    fun getCompatFragmentManager(fragment: Fragment): FragmentManager? = fragment.compatFragmentManager
}
