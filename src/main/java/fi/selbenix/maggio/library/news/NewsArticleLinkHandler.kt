/*
 * Runs a configured JavaScript extractor in an embedded Duktape engine to pull an article id out
 * of a link URL, then hands the id to the open-article callback along with the caller's
 * completion. handleUrl returns true only when that callback was invoked. Script errors, null or
 * non-string results, and blank ids return false without calling completion.
 */
package fi.selbenix.maggio.library.news

import com.squareup.duktape.Duktape
import fi.selbenix.common.Log

class NewsArticleLinkHandler(
    private val articlesLinkIdExtractorJs: String,
    private val openArticleCallback: (String, (Boolean) -> Unit) -> Unit
) {
    /**
     * One engine is kept for the handler's lifetime and is released only by invalidate.
     */
    private val jsEngine: Duktape = Duktape.create()

    fun handleUrl(url: String, completion: (Boolean)->Unit): Boolean {
        // Escape the url so it stays a single JS string literal
        val escapedUrl = url
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
        val evaluated: Any?
        try {
            // The extractor script defines parse(url), which returns the article id
            evaluated = jsEngine.evaluate("$articlesLinkIdExtractorJs \n parse(\"$escapedUrl\")")
        } catch (e: Exception) {
            Log.debug("Error evaluating js $e")
            return false
        }

        if (evaluated == null) {
            return false
        }

        if (evaluated is String) {
            val uuid = evaluated
            // A script that returns the text "null" or "undefined" is treated as finding no
            // article.
            if (uuid.isNotBlank() && uuid != "null" && uuid != "undefined") {
                openArticleCallback.invoke(uuid, completion)
                return true
            }
        }

        return false
    }

    /**
     * Closes the engine.
     */
    fun invalidate() {
        jsEngine.close()
    }
}
