package fi.selbenix.maggio.library.util

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import org.json.JSONObject

/**
 * Parses links with the app config's universal link parser script (news config
 * `universal_link_parser_js`). The script defines `parse(url)`, which returns nothing (or null) for
 * a link that is no universal link, or an object whose `type` tells what the link points at:
 * - `"article"`, `id`: a news article by its publisher id;
 * - `"section"`, `tab_id`: a tab;
 * - `"section_url"`, `url` (and `title`): a section front by its feed URL;
 * - `"edition"`, `id` or `title` (with `product_tag`), and `page`: an e-paper issue;
 * - `"section_asset"`, `name`: a page of the asset pack;
 * - `"sign_in"`, `"register"`, `"purchase_flow"`, with an optional `payload` object of strings:
 *   the purchase flow's pages ([parseFlowLink]).
 * One parser holds one script engine: call [invalidate] when done; it is not thread-safe.
 */
class UniversalLinkParser(private val parserJs: String) {

    /** A link to one of the purchase flow's pages, with what the link gives to the page. */
    class FlowLink(val action: UniversalLinkAction, val payload: Map<String, String>)

    private var engine: JavaScriptEngine? = null
    private var scriptFailed = false

    fun parse(url: String): UniversalLinkParserResult {
        val json = evaluate(url) ?: return UniversalLinkParserResult.None
        fun string(key: String): String? = if (json.isNull(key)) null else json.optString(key).takeIf { it.isNotEmpty() }
        return when (json.optString("type")) {
            "article" -> string("id")?.let { UniversalLinkParserResult.Article(it) }
            "section" -> string("tab_id")?.let { UniversalLinkParserResult.SectionFront(it) }
            "section_url" -> string("url")?.let { UniversalLinkParserResult.SectionFrontUrl(it, string("title")) }
            "edition" -> string("id")?.let { UniversalLinkParserResult.Edition.Id(it, string("page")) }
                ?: string("title")?.let {
                    UniversalLinkParserResult.Edition.Title(it, string("product_tag"), string("page"))
                }
            "section_asset" -> string("name")?.let { UniversalLinkParserResult.SectionAsset(it) }
            else -> null
        } ?: UniversalLinkParserResult.None
    }

    /** The purchase flow page [url] links to, or null when it links to none. */
    fun parseFlowLink(url: String): FlowLink? {
        val json = evaluate(url) ?: return null
        val action = when (json.optString("type")) {
            "sign_in" -> UniversalLinkAction.SIGN_IN
            "register" -> UniversalLinkAction.REGISTER_USER
            "purchase_flow" -> UniversalLinkAction.PURCHASE_FLOW
            else -> return null
        }
        val payload = LinkedHashMap<String, String>()
        json.optJSONObject("payload")?.let { values ->
            values.keys().forEach { key -> if (!values.isNull(key)) payload[key] = values.get(key).toString() }
        }
        return FlowLink(action, payload)
    }

    fun invalidate() {
        engine?.close()
        engine = null
    }

    private fun evaluate(url: String): JSONObject? {
        if (scriptFailed) return null
        val engine = engine ?: try {
            JavaScriptEngine().also {
                it.evaluate(parserJs)
                engine = it
            }
        } catch (e: Exception) {
            Log.warn("Universal link parser script failed: $e")
            scriptFailed = true
            return null
        }
        return try {
            (engine.evaluate("JSON.stringify(parse(${JSONObject.quote(url)}))") as? String)
                ?.takeIf { it.startsWith("{") }
                ?.let { JSONObject(it) }
        } catch (e: Exception) {
            Log.warn("Universal link parser failed on $url: $e")
            null
        }
    }
}
