package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.rxjava.Single
import org.json.JSONArray
import org.json.JSONObject

/**
 * The script that hands a page's ads (MRAID) the context of the article shown: the user and
 * article data of the app's [NewsArticleAnalyticsDataAggregator], the registered injection context
 * [injectionContextUuid] (see [InjectionContextProvider]) and the signed-in user's id token. The
 * page gets it as `window.injectionContext`.
 */
fun generateMraidInjectionContext(
    publisherId: String?,
    contentHash: String?,
    injectionContextUuid: String?,
    idToken: String?,
): Single<String> = Single.fromCallable {
    val aggregator = Provider.async?.newsArticleAnalyticsDataAggregator
    mraidInjectionScript(aggregator, publisherId, contentHash, injectionContextUuid, idToken)
}

internal fun mraidInjectionScript(
    aggregator: NewsArticleAnalyticsDataAggregator?,
    publisherId: String?,
    contentHash: String?,
    injectionContextUuid: String?,
    idToken: String?,
): String {
    val context = JSONObject()
    aggregator?.articleData(publisherId, contentHash)?.forEach { (key, value) -> context.put(key, jsonValue(value)) }
    injectionContextUuid?.let { InjectionContextProvider.contexts[it] }?.let { injection ->
        context.put("context", JSONObject(injection.context.mapValues { jsonValue(it.value) }))
        context.put("additionalContext", JSONObject(injection.additionalContext))
    }
    idToken?.let { context.put("idToken", it) }
    return "window.injectionContext = $context;"
}

private fun jsonValue(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Collection<*> -> JSONArray(value.map(::jsonValue))
    is Map<*, *> -> JSONObject(value.entries.associate { it.key.toString() to jsonValue(it.value) })
    else -> value
}
