package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.sharedstate.SharedStateStorage
import org.json.JSONObject

/**
 * Runs the app config's feed filter script (newsConfig.feedFilterFunctionJs) on feeds and single
 * articles before they are parsed. The script defines `filter(item, context)`: it gets the parsed
 * feed or article and a context (`context.analytics`: the analytics context, `context.sharedState`:
 * the shared state values) and returns the item to use; returning nothing keeps the item as it is.
 * A script that fails leaves the item unchanged.
 */
class FeedTransformer(
    private val js: String,
    private val analyticsProvider: AnalyticsContextProvider?,
    private val sharedStateStorage: SharedStateStorage,
) {
    /** The feed JSON as the script changes it, or null when it doesn't change it. */
    fun transformFeed(json: String): String? = transform(json)

    /** The article JSON as the script changes it, or null when it doesn't change it. */
    fun transformArticle(json: String): String? = transform(json)

    @Synchronized
    private fun transform(json: String): String? {
        return try {
            JavaScriptEngine().use { engine ->
                engine.evaluate(js)
                val context = JSONObject()
                    .put("analytics", JSONObject(analyticsProvider?.analyticsContext ?: emptyMap<String, String>()))
                    .put("sharedState", JSONObject(sharedStateStorage.values.mapValues { it.value.toString() }))
                val script = "(function() { var item = $json; var result = filter(item, $context);" +
                    " return result === undefined || result === null ? null : JSON.stringify(result); })()"
                engine.evaluate(script) as? String
            }
        } catch (e: Exception) {
            Log.warn("Feed filter script failed: $e")
            null
        }
    }
}
