package fi.selbenix.maggio.library.news

/** Makes the openers that open articles by their id (from pushes, links, other articles). */
fun interface NewsArticleOpenerFactory {
    /** A new opener, or null when articles can't be opened now. */
    fun newArticleOpener(): NewsArticleOpener?
}
