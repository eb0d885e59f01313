/*
 * Parses the JSON body into an EntitlementsWorkerResponse with org.json, using Gson and Jackson to
 * turn nested objects into maps. entitlementsWorkerResponse reads the top-level fields and
 * delegates to parseEntitlements, parseOptionalDate, parseAnalytics and parseAnalyticsData. A
 * missing jwt, a malformed entitlement entry or an unparseable expires value throws, and the
 * exception reaches the caller. Failures in the address and analytics maps are caught and leave
 * those values null.
 */
@file:JvmName("EntitlementsWorkerResponseKt")

package fi.selbenix.maggio.library.entitlements

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson

import fi.selbenix.common.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

fun entitlementsWorkerResponse(data: String): EntitlementsWorkerResponse {
  val object_ = JSONObject(data)
  val entitlements = parseEntitlements(object_.optJSONArray("entitlements"))
  val refreshedToken = object_.optString("refreshed_token", null)
  // getString throws when jwt is absent, so a response without it fails as a whole.
  val jwt = object_.getString("jwt")
  val date = parseOptionalDate(object_.optString("expires", null))
  val analytics = parseAnalytics(object_.optJSONObject("analytics"))
  val data = parseAnalyticsData(object_)

  return EntitlementsWorkerResponse(entitlements, date, refreshedToken, jwt, analytics, data)
}

fun parseAnalytics(object_: JSONObject?): AnalyticsEntitlements? {
  if (object_ == null) return null

  val entitlementsJsonArray = object_.optJSONArray("entitlements")
  // With no entitlements array the count is 0, so the initializer below never runs and the
  // non-null assertion is never reached.
  val count = if (entitlementsJsonArray != null) entitlementsJsonArray.length() else 0
  val entitlements = Array<String>(count) { i ->
    entitlementsJsonArray!!.getString(i)
  }
  val address = object_.optJSONObject("address")
  var addressObj: Map<*, *>? = null
  if (address != null) {
    try {
      addressObj = Gson().fromJson(address.toString(), HashMap::class.java)

    } catch (e: Exception) {
      // A bad address only logs; the analytics object is still returned with a null address.
      Log.warn("Unable to parse address data")
    }
  }

  // Sorting makes the result independent of server order: ["b","a"] is stored as ["a","b"].
  val analyticsEntitlements = AnalyticsEntitlements(entitlements.sortedArray(), addressObj)
  return analyticsEntitlements
}

fun parseAnalyticsData(serverResponse: JSONObject): Map<*, *>? {
  var analyticsData: Map<*, *>? = null

  val mapper = ObjectMapper()
  // analytics_data takes precedence, and user.analytics_attributes is read only when it is absent;
  // parse failures in either branch leave the result null without logging.
  if (serverResponse.has("analytics_data")) {
    try {
      val dataStr = serverResponse.getJSONObject("analytics_data").toString()
      analyticsData = mapper.readValue(dataStr, HashMap::class.java)
    } catch (ignored: Exception) {
    }

  } else if (serverResponse.has("user")) {
    val userObj = serverResponse.getJSONObject("user")
    if (userObj.has("analytics_attributes")) {
      try {
        val dataStr = userObj.getJSONObject("analytics_attributes").toString()
        analyticsData = mapper.readValue(dataStr, HashMap::class.java)
      } catch (ignored: Exception) {
      }
    }
  }

  return analyticsData
}

fun parseEntitlements(array: JSONArray?): AccessEntitlements {
  var allAccess = false
  var identifiers = ArrayList<String>()

  if (array == null) {
    return AccessEntitlements.noAccessEntitlements()
  }

  // Each element is either an all_access flag or a single-key object mapping an identifier to a
  // boolean; only the first key of such an object is read.
  for (i in 0..array.length() - 1) {
    val obj = array.getJSONObject(i)

    if (obj.has("all_access")) {
      // A later all_access entry overwrites an earlier one, so the last flag in the array decides.
      allAccess = obj.getBoolean("all_access")
    } else {
      val keysIterator = obj.keys()
      if (keysIterator.hasNext()) {
        val key = keysIterator.next()
        val value = obj.getBoolean(key)
        if (value) {
          // {"news": true} adds "news", while {"news": false} is skipped.
          identifiers.add(key)
        }
      }
    }
  }

  // All access wins over any collected identifiers; no qualifying entry yields no access.
  if (allAccess) {
    return AccessEntitlements.allAccessEntitlements()
  } else if (!identifiers.isEmpty()) {
    return AccessEntitlements.accessToProducts(identifiers)
  } else {
    return AccessEntitlements.noAccessEntitlements()
  }
}

fun parseOptionalDate(str: String?): Date? {
  if (str == null || str.length == 0) {
    return null
  }

  val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
  // The 'Z' in the pattern is a literal, so the zone is set here to make the timestamp read as
  // GMT.
  format.timeZone = TimeZone.getTimeZone("GMT")
  return format.parse(str)
}
