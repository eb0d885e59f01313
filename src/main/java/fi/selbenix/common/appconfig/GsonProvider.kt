package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The Gson instance the app starts from; callers that need adapters of their own add them to a
 * copy (defaultGson.newBuilder()).
 */
object GsonProvider {
    @JvmStatic
    val defaultGson: Gson = GsonBuilder().create()
}
