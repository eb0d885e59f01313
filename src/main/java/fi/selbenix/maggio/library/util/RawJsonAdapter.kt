package fi.selbenix.maggio.library.util

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Keeps a JSON value (object, array or primitive) as its JSON text, for parts of a document that
 * another component parses itself.
 */
class RawJsonAdapter : TypeAdapter<String>() {
    override fun write(out: JsonWriter, value: String?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.jsonValue(value)
        }
    }

    override fun read(reader: JsonReader): String? {
        val element = JsonParser.parseReader(reader)
        return if (element.isJsonNull) null else element.toString()
    }
}
