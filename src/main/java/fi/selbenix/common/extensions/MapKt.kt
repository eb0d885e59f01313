package fi.selbenix.common.extensions

/** One map of all entries of the maps; a key in several maps keeps the value of the last one. */
fun <K, V> flatten(maps: List<Map<K, V>?>): Map<K, V> {
    val result = LinkedHashMap<K, V>()
    maps.forEach { map -> map?.let { result.putAll(it) } }
    return result
}
