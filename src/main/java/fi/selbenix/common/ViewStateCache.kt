package fi.selbenix.common

import android.view.View
import java.util.WeakHashMap

/**
 * One value per view (e.g. the binding inflated into a container), made on first use; a value
 * goes when its view is garbage collected. Use on the main thread.
 */
class ViewStateCache<T> {
    private val values = WeakHashMap<View, T>()

    fun getOrPut(view: View, create: () -> T): T = values.getOrPut(view, create)
}
