package fi.selbenix.editions.internal.io

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.editions.internal.util.ParseUtils
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Reads the issues list one issue at a time: `{"issues": [ {issue}, ... ]}`, each issue in the
 * [RemoteIssue] form with its variants under `"variants": [ {variant}, ... ]`. The [VariantSelector]
 * picks the variant the issue gets; an issue none of whose variants is selected is skipped, as it
 * cannot be downloaded on this device.
 */
abstract class IssuesJsonStreamParser(private val variantSelector: VariantSelector) {

    interface VariantSelector {
        fun onVariant(issue: RemoteIssue, variant: RemoteIssue.Variant)
        fun reset()
        fun shouldParseVariant(variantName: String): Boolean
    }

    abstract fun didParseIssue(issue: RemoteIssue)

    fun parse(inputStream: InputStream) {
        val gson = ParseUtils.newGson()
        JsonReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() != "issues" || reader.peek() != JsonToken.BEGIN_ARRAY) {
                    reader.skipValue()
                    continue
                }
                reader.beginArray()
                while (reader.hasNext()) {
                    val issueJson = JsonParser.parseReader(reader).asJsonObject
                    val variants = issueJson.remove("variants")
                    val issue = gson.fromJson(issueJson, RemoteIssue::class.java)
                    issue.variant = null
                    variantSelector.reset()
                    if (variants != null && variants.isJsonArray) {
                        for (element in variants.asJsonArray) {
                            val variantJson = element as? JsonObject ?: continue
                            val name = variantJson.get("name")?.takeIf { it.isJsonPrimitive }?.asString ?: continue
                            if (variantSelector.shouldParseVariant(name)) {
                                variantSelector.onVariant(issue, gson.fromJson(variantJson, RemoteIssue.Variant::class.java))
                            }
                        }
                    }
                    if (issue.guid != null && issue.variant != null) {
                        didParseIssue(issue)
                    }
                }
                reader.endArray()
            }
            reader.endObject()
        }
    }
}
