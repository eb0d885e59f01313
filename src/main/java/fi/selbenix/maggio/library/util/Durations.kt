package fi.selbenix.maggio.library.util

/** [count] days in milliseconds. */
fun days(count: Int): Int = count * 24 * 60 * 60 * 1000
