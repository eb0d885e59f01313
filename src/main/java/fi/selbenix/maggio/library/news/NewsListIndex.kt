package fi.selbenix.maggio.library.news

/** The place of an item in the feed list: its row and its place in that row. */
data class NewsListIndex(val row: Int, val item: Int)
