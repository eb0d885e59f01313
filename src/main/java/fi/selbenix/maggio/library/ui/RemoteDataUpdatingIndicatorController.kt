package fi.selbenix.maggio.library.ui

import android.app.Activity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Shows the library screen's refresh spinner while the coordinator reports remote updates. The
 * layout is used only as a spinner: pulling it does not start anything.
 */
class RemoteDataUpdatingIndicatorController(
    private val indicatorView: SwipeRefreshLayout,
    private val activity: Activity,
    @Suppress("unused") private val coordinator: RemoteDataUpdateCoordinator,
) : RemoteDataUpdateCoordinator.Listener {

    init {
        indicatorView.isEnabled = false
    }

    override fun onRemoteDataUpdatingChanged(isUpdating: Boolean) {
        activity.runOnUiThread {
            if (!activity.isFinishing) {
                indicatorView.isRefreshing = isUpdating
            }
        }
    }
}
