package fi.selbenix.maggio.library.bookshelflist

/** The parsed lists and the answer's text they were read from (kept for the cache). */
data class ListAPIDataContainer(val data: ListAPIData, val raw: String)
