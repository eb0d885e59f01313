package fi.selbenix.common.urldownload

import java.text.Normalizer

object HeaderUtils {
    /**
     * HTTP header names and values must be ASCII: accents are dropped ("ä" -> "a") and any other
     * non-ASCII character becomes "?".
     */
    @JvmStatic
    fun lossyConvertToAscii(value: String): String {
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        val builder = StringBuilder(decomposed.length)
        for (c in decomposed) {
            when {
                c.code < 128 -> builder.append(c)
                Character.getType(c) == Character.NON_SPACING_MARK.toInt() -> {}
                else -> builder.append('?')
            }
        }
        return builder.toString()
    }

    /**
     * One value per header: several values of a header are joined with ", ". An entry without a
     * name (the status line of HttpURLConnection) is skipped.
     */
    @JvmStatic
    @Suppress("SENSELESS_COMPARISON")
    fun getFlattenedHeaderFields(headers: Map<String, List<String>>): Map<String, String> {
        val flattened = LinkedHashMap<String, String>()
        for ((name, values) in headers) {
            if (name == null || values == null) continue
            flattened[name] = values.joinToString(", ")
        }
        return flattened
    }
}
