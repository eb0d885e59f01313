package fi.selbenix.maggio.library.news

/** The section openers of the library activity; none without the app config's section base URL. */
class NewsSectionOpenerController(private val sectionBaseUrl: String?) : NewsSectionOpenerFactory {
    override fun newSectionOpener(): NewsSectionOpener? = sectionBaseUrl?.let(::NewsSectionOpener)
}
