package fi.selbenix.maggio.library.news

/** Makes the openers of section fronts named by links. */
fun interface NewsSectionOpenerFactory {
    /** A new opener, or null when sections can't be opened. */
    fun newSectionOpener(): NewsSectionOpener?
}
