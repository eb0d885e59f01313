package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.json.Json

/**
 * Reads the list service's answer: {"data": {"<list id>": [{"id": "..."}, ...]}}. Throws on
 * anything else.
 */
class ListAPIParser(private val json: Json) {
    fun parse(text: String): ListAPIData = json.decodeFromString(ListAPIData.serializer(), text)
}
