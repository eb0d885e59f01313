package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import fi.selbenix.common.Log

/**
 * Starts the app's launch screen (its MAIN/LAUNCHER activity) in a new task, clearing the
 * activities above it, so the user passes through launch again.
 */
fun startLaunchActivity(context: Context) {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    if (intent == null) {
        Log.error("No launch activity found for ${context.packageName}")
        return
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context.startActivity(intent)
}

/**
 * For activities that need the app instance: when Android brings one back in a process that has
 * not built the app instance yet (e.g. after the process was killed in the background), the
 * launch screen is started in its place and [activity] is finished; its saved state is dropped.
 */
fun startLaunchActivityIfNeeded(activity: Activity, savedInstanceState: Bundle?) {
    if (Provider.async != null) {
        return
    }
    Log.debug {
        "${activity.javaClass.simpleName} created before the app instance " +
            "(restoring: ${savedInstanceState != null}), starting the launch activity."
    }
    startLaunchActivity(activity)
    activity.finish()
}
