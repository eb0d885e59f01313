package fi.selbenix.common.extensions

/** One "key=value" component of a URL query; the value is null for a bare "key". */
data class QueryKeyValuePair(val key: String, val value: String?)
