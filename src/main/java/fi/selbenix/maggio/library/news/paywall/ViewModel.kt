package fi.selbenix.maggio.library.news.paywall

import java.io.File

/**
 * What the paywall puts over an article page: a paywall page in place of the article
 * ([paywallFile]), a page over the article ([meterOverlayFile] asking to use a free article of
 * the meter, or [paywallOverlayFile]), and the meter strip's texts. Null parts are not shown.
 */
data class ViewModel(
    val paywallFile: File? = null,
    val meterOverlayFile: File? = null,
    val paywallOverlayFile: File? = null,
    val meterStripText: String? = null,
    val meterStripGetAccessText: String? = null,
)
