package fi.selbenix.maggio.library.news

/**
 * The URLs of [NewsArticleHttpServer]: an article's files under
 * `/article/{publisherId}/{contentHash}/`, the asset pack's files under `/app/`, the MRAID script at
 * `/mraid.js`. [injectionContextPath] (e.g. "injectionContext-{uuid}/", or "") names the context a
 * page is loaded with; the server ignores it when it finds files.
 */
object NewsArticleHttpUrlFactory {
    const val HOST = "localhost"
    const val NO_CONTENT_HASH = "-"

    fun articleAssets(port: Int, publisherId: String, contentHash: String?, injectionContextPath: String): String =
        "http://$HOST:$port/article/${encode(publisherId)}/${encode(contentHash ?: NO_CONTENT_HASH)}/$injectionContextPath"

    fun appAsset(port: Int, relativePath: String, injectionContextPath: String): String {
        val parent = relativePath.trim('/').let { if (it.isEmpty()) "" else "$it/" }
        return "http://$HOST:$port/app/$injectionContextPath$parent"
    }

    fun mraid(port: Int): String = "http://$HOST:$port/mraid.js"

    private fun encode(segment: String): String = android.net.Uri.encode(segment)
}
