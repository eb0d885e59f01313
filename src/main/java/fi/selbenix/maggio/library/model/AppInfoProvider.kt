/*
 * Builds a plain-text block of analytics attributes about the app, device, user and advertising
 * state, one "Name: value" line per attribute, and returns it from toString(). Package details,
 * the display and the push instance token are read once in init. Disk figures, the external user
 * id, the access level and the timestamps are read again on every toString() call. Callers can
 * change signedIn, userToken and accessLevelAnalytics at any time, and the next toString()
 * reflects the change. Each inject step takes the text built so far and returns it with its own
 * lines appended.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager
import android.view.Display
import android.view.WindowManager

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.util.DiskUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * AppInfoProvider
 * is responsible for injecting all needed application info required in <b>analytics</b> queries.
 */

open class AppInfoProvider(
    val contextProvider: () -> Context,
    val userAgent: String,
    val advertisingIdentifier: String?,
    val isLimitTrackingEnabled: Boolean
) {
    var signedIn: Boolean = false
    var accessLevelAnalytics: AccessLevelAnalytics? = null

    /**
     * Formats in UTC because its time zone is set at the end of init; the RFC 3339 variant keeps
     * the device's default time zone and appends the zone offset.
     */
    private val timestampFormatDefault = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US)
    private val timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)

    val display: Display
    var versionNumber = "unknown"
    var appName = "unknown"
    var applicationId = "unknown"
    val firebaseInstanceId: String
    var userToken: String = ""

    /**
     * If a package lookup throws NameNotFoundException, the remaining assignments are skipped, so
     * versionNumber, appName and applicationId can stay "unknown"; applicationId is assigned last,
     * so it stays "unknown" whenever either lookup throws.
     */
    init {
        val context = contextProvider.invoke()
        display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

        // Falls back to "unknown" both when the preference is missing and when the stored value is
        // null.
        firebaseInstanceId = PreferenceManager
            .getDefaultSharedPreferences(context)
            .getString("push_instance_token", "unknown") ?: "unknown"

        try {
            val pm = context.packageManager
            if (pm != null) {
                versionNumber = pm.getPackageInfo(context.packageName, 0).versionName ?: versionNumber
                val appInfo = pm.getApplicationInfo(context.applicationInfo.packageName, 0)
                if (appInfo != null) {
                    appName = pm.getApplicationLabel(appInfo).toString()
                }
            }
            applicationId = context.packageName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.error("unable to get app info for analytics")
        }

        timestampFormatDefault.timeZone = TimeZone.getTimeZone("UTC")
    }

    private fun addAttribute(inString: String, attributeName: String, value: Any?): String {
        // Example: addAttribute("", "IsAndroid", true) returns "IsAndroid: true\n"; a null value
        // is written as the text null.
        return "$inString$attributeName: $value\n"
    }

    private fun injectAdvertisingInfo(inString: String): String {
        var outString = inString
        // AdvertisingIdentifier is left out when no id is available, but
        // AdvertisingTrackingEnabled is always written as the inverse of isLimitTrackingEnabled,
        // so limit-tracking true gives false.
        advertisingIdentifier?.run {
            outString = addAttribute(outString, "AdvertisingIdentifier", advertisingIdentifier)
        }
        outString = addAttribute(outString, "AdvertisingTrackingEnabled", !isLimitTrackingEnabled)
        return outString
    }

    private fun injectAppInfo(inString: String): String {
        var outString = inString
        outString = addAttribute(outString, "AppName", appName)
        outString = addAttribute(outString, "Version", versionNumber)
        outString = addAttribute(outString, "BundleID", applicationId)
        outString = addAttribute(outString, "UserAgent", userAgent)
        return outString
    }
    private fun injectDeviceInfo(inString: String): String {
        var outString = inString
        outString =
            addAttribute(outString, "SCREEN_RESOLUTION", "${Resources.getSystem().displayMetrics.widthPixels}x${Resources.getSystem().displayMetrics.heightPixels}")
        outString = addAttribute(outString, "DISK_TOTAL_MB", DiskUtils.totalSpace())
        outString = addAttribute(outString, "DISK_FREE_MB", DiskUtils.freeSpace())
        outString = addAttribute(outString, "DISK_USED_MB", DiskUtils.usedSpace())
        return outString
    }

    private fun injectExternalAttributes(inString: String): String {
        var outString = inString
        outString = addAttribute(outString, "RichieDeviceIdentifier", userToken)

        val prefs = PreferenceManager.getDefaultSharedPreferences(contextProvider.invoke())
        // Read on every call, so an id saved to preferences later shows up in the next output; the
        // line is omitted when no id is stored.
        val externalUserId = prefs.getString("fi.selbenix.maggio.library.UserProfile.externalUserId", null)
        externalUserId?.let {
            outString = addAttribute(outString, "PublisherExternalUserId", externalUserId)
        }

        accessLevelAnalytics?.let { accessLevelAnalytics ->
            val accessLevel = accessLevelAnalytics.accessLevel()

            outString = addAttribute(outString, "AccessLevel", accessLevel.analyticsValue)
            // The entitlement source line is added only at the all-access entitlement level.
            if (accessLevel == NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT) {
                outString = addAttribute(outString, "AllAccessEntitlementSource", accessLevelAnalytics.allAccessEventSource().analyticsValue)
            }
        }

        return outString
    }

    private fun injectGlobalAttributes(inString: String): String {
        var outString = inString
        globalAttributes?.run {
            entries.forEach { (key, value) ->
                outString = addAttribute(outString, key, value)
            }
        }

        return outString
    }

    /**
     * Parsed once, on first use, from the JSON object stored under global_attributes, so later
     * changes to that preference are not seen. A missing preference or any exception, such as
     * malformed JSON, yields null, and then no global lines are written. Values keep their JSON
     * types; for example, {"a":1} produces "a: 1".
     */
    val globalAttributes: Map<String, Any>? by lazy {
        try {
            PreferenceManager.getDefaultSharedPreferences(contextProvider.invoke())
                .getString("global_attributes", null)?.run {
                    val map = mutableMapOf<String, Any>()
                    val json = JSONObject(this)
                    json.keys().forEach {
                        map[it] = json.get(it)
                    }
                    map
                }
        } catch (e: java.lang.Exception) {
            null
        }
    }
    private fun injectOrientation(inString: String): String {
        var outString = inString
        // Orientation comes from the display captured in init.
        outString = addAttribute(outString, "Orientation", AnalyticsUtils.getAnalyticsOrientation(AnalyticsUtils.getOrientationFromResolution(display)))
        return outString
    }

    private fun injectTimestamp(inString: String): String {
        val date = Date()
        var outString = inString
        outString = addAttribute(outString, "Timestamp", timestampFormatDefault.format(date))
        outString = addAttribute(outString, "TimestampLocalTZ", timestampFormatRFC3339.format(date))
        return outString
    }

    private fun injectSystemInfo(inString: String): String {
        var outString = inString
        outString = addAttribute(outString, "OSVersion", Build.VERSION.RELEASE)
        outString = addAttribute(outString, "IsAndroid", true)
        outString = addAttribute(outString, "FirebaseInstanceId", firebaseInstanceId)
        return outString
    }

    private fun injectSignedInStatus(inString: String): String {
        var outString = inString
        outString = addAttribute(outString, "UserIsSignedIn", signedIn)
        return outString
    }

    override fun toString(): String {
        // The innermost call runs first, so lines appear in this order: advertising, global
        // attributes, orientation, timestamps, system info, signed-in status, external attributes,
        // app info, device info. A global attribute with the same name as a later attribute is
        // written twice, not replaced.
        val string =
            injectDeviceInfo(
                injectAppInfo(
                    injectExternalAttributes(
                        injectSignedInStatus(
                            injectSystemInfo(
                                injectTimestamp(
                                    injectOrientation(
                                        injectGlobalAttributes(
                                            injectAdvertisingInfo(
                                                ""
                                            )
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )
        return string
    }
}
