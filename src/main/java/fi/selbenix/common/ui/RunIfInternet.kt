package fi.selbenix.common.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast

/**
 * Runs [onInternet] when the device has a network with internet access, otherwise shows the
 * [noInternetMessageId] string (when not 0) as a toast and runs [onNoInternet]. Without a
 * context nothing can be checked and [onNoInternet] runs.
 */
fun runIfInternet(
    context: Context?,
    noInternetMessageId: Int = 0,
    onInternet: () -> Unit,
    onNoInternet: () -> Unit,
) {
    if (context != null && hasInternet(context)) {
        onInternet()
        return
    }
    if (context != null && noInternetMessageId != 0) {
        Toast.makeText(context, noInternetMessageId, Toast.LENGTH_SHORT).show()
    }
    onNoInternet()
}

private fun hasInternet(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    val network = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
