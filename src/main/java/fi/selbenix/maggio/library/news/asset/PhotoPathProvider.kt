package fi.selbenix.maggio.library.news.asset

/** Where an article's downloaded photo of a given local name is on disk. */
fun interface PhotoPathProvider {
    fun localPathFromLocalName(localName: String, articleUuid: String): String
}
