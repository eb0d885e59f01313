package fi.selbenix.maggio.library

/**
 * Optional parts of the app that this build includes.
 */
object Dependencies {
    /** The book library (fi.selbenix.booklibraryui) is part of this build. */
    const val hasBooks: Boolean = true
}
