package fi.selbenix.common

import android.view.View
import com.timesunion.newsapp.R

/**
 * One value per view (e.g. the binding inflated into a container), made on first use. The value is
 * kept in the view's tag, so it goes with its view even when it holds the view itself (as a binding
 * inflated into the view does). Use on the main thread.
 */
class ViewStateCache<T> {
    @Suppress("UNCHECKED_CAST")
    fun getOrPut(view: View, create: () -> T): T =
        view.getTag(R.id.view_state_cache) as T? ?: create().also { view.setTag(R.id.view_state_cache, it) }
}
