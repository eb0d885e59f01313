package fi.selbenix.common.appconfig

import android.content.Context
import java.net.URL
import java.net.URLEncoder

/**
 * The address of the book library's app config: the app's distribution service endpoint (string
 * resource m_distribution_service_endpoint of the host app) + "books/appconfig.json", for the
 * app's bundle identifier.
 */
object UrlProvider {
    private const val ENDPOINT_RESOURCE = "m_distribution_service_endpoint"
    private const val APPCONFIG_PATH = "books/appconfig.json"

    private var appconfigAddress: URL? = null

    val appconfigUrl: URL
        get() = appconfigAddress ?: throw IllegalStateException("UrlProvider.configure has not been called")

    fun configure(context: Context, bundleIdentifier: String) {
        val resourceId = context.resources.getIdentifier(ENDPOINT_RESOURCE, "string", context.packageName)
        require(resourceId != 0) { "The app has no string $ENDPOINT_RESOURCE" }
        val endpoint = context.getString(resourceId).let { if (it.endsWith("/")) it else "$it/" }
        appconfigAddress = URL(endpoint + APPCONFIG_PATH + "?bundle_identifier=" + URLEncoder.encode(bundleIdentifier, "UTF-8"))
    }
}
