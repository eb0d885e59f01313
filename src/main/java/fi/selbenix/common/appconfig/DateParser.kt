/*
 * Converts JSON dates to Date and back for Gson. Numbers are read as epoch milliseconds, strings
 * are tried against each format in list order, and writing always uses the list's first format.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.ParsePosition
import java.util.Date

/**
 * Gson adapter for dates: reads a string in the first of [formats] that parses it whole (or a
 * number as epoch milliseconds), and writes with the first format.
 */
class DateParser(
    private val formats: List<DateFormat> = listOf(
        DateFormatFactory.millisecondsWithZDateFormat(),
        DateFormatFactory.booksJsonDateFormat(),
    )
) : JsonDeserializer<Date>, JsonSerializer<Date> {

    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): Date? {
        if (json.isJsonNull) {
            return null
        }
        val primitive = json.asJsonPrimitive
        if (primitive.isNumber) {
            return Date(primitive.asLong)
        }
        val string = primitive.asString
        for (format in formats) {
            // Formats may be shared between threads, so each one is locked while in use;
            // SimpleDateFormat keeps its parse state in itself.
            val date = synchronized(format) {
                val position = ParsePosition(0)
                val parsed = format.parse(string, position)
                // Requiring the whole string to be consumed stops a format from accepting a prefix
                // and ignoring the text after it.
                if (parsed != null && position.index == string.length) parsed else null
            }
            if (date != null) {
                return date
            }
        }
        // Reached only when no format reads the whole string; with an empty list of formats, every
        // string ends here.
        throw JsonParseException("Unparseable date: $string")
    }

    override fun serialize(src: Date, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        val format = formats.first()
        return JsonPrimitive(synchronized(format) { format.format(src) })
    }
}
