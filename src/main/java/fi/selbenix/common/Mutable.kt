package fi.selbenix.common

/**
 * A holder whose value a closure can set and another read later.
 */
class Mutable<T>(var value: T? = null)
