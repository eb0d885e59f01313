@file:JvmName("StringKt")

package fi.selbenix.common.extensions

/** The string itself, or null when it is null or blank. */
fun String?.ifNotNullOrBlank(): String? = if (isNullOrBlank()) null else this
