package fi.selbenix.common.analytics.http

import org.json.JSONObject

/**
 * Renders the mustache variables of a template from event attributes: `{{key}}` gives the value
 * escaped for use inside a JSON string, `{{{key}}}` the value as is. Keys may hold dots
 * ("article.url"); they name the attribute as a whole. A missing or null attribute renders empty.
 */
object HttpEventMustacheBodyRenderer {
    /** Null when the template has an unclosed tag. */
    fun renderTemplate(template: String, attributes: Map<String, Any?>?): String? {
        val out = StringBuilder()
        var index = 0
        while (index < template.length) {
            val open = template.indexOf("{{", index)
            if (open < 0) {
                out.append(template, index, template.length)
                break
            }
            out.append(template, index, open)
            val raw = template.startsWith("{{{", open)
            val closing = if (raw) "}}}" else "}}"
            val nameStart = open + if (raw) 3 else 2
            val close = template.indexOf(closing, nameStart)
            if (close < 0) return null
            val value = attributes?.get(template.substring(nameStart, close).trim())
            if (value != null) {
                out.append(if (raw) value.toString() else escape(value))
            }
            index = close + closing.length
        }
        return out.toString()
    }

    private fun escape(value: Any): String {
        // JSONObject.quote escapes for a JSON string; its surrounding quotes are dropped.
        val quoted = JSONObject.quote(value.toString())
        return quoted.substring(1, quoted.length - 1)
    }
}
