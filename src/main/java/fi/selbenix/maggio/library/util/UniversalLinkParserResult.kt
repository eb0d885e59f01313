package fi.selbenix.maggio.library.util

import java.io.Serializable

/** What the app config's universal link parser found a link to point at. */
sealed class UniversalLinkParserResult : Serializable {
    /** The news article whose publisher id is [id]. */
    data class Article(val id: String) : UniversalLinkParserResult()

    /** The tab (section front) [tabId]. */
    data class SectionFront(val tabId: String) : UniversalLinkParserResult()

    /** A section front given by its feed [url], with its [title] when the link names one. */
    data class SectionFrontUrl(val url: String, val title: String?) : UniversalLinkParserResult()

    /** An e-paper issue, opened at [page] (a page number, as text) when given. */
    sealed class Edition : UniversalLinkParserResult() {
        abstract val page: String?

        data class Id(val id: String, override val page: String?) : Edition()

        data class Title(val title: String, val productTag: String?, override val page: String?) : Edition()
    }

    /** The asset pack page [name]. */
    data class SectionAsset(val name: String) : UniversalLinkParserResult()

    /** Not a universal link. */
    object None : UniversalLinkParserResult() {
        private fun readResolve(): Any = None
        override fun toString(): String = "None"
    }
}
