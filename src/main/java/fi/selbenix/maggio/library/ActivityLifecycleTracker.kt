/*
 * Counts live activities of one class, subclasses included, through the application's lifecycle
 * callbacks registered at construction: each creation adds one and each destruction removes one,
 * and isActive is true while the count is above zero.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells whether an activity of the given class is alive (created and not yet destroyed).
 */
class ActivityLifecycleTracker(
    private val activityClass: Class<out Activity>,
    application: Application,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Two instances created and one destroyed leave 1, so isActive stays true.
     */
    private var liveCount = 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun isActive(): Boolean = liveCount > 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activityClass.isInstance(activity)) liveCount++
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activityClass.isInstance(activity)) liveCount--
    }

    /**
     * Starting, resuming, pausing, stopping and saving state leave the count unchanged.
     */
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
