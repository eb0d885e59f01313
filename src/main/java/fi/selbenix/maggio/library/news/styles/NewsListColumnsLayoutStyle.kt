package fi.selbenix.maggio.library.news.styles

/** The column layout of the news list, looked up by the upper-cased name from the list configuration. */
enum class NewsListColumnsLayoutStyle {
    SINGLE_COLUMN,
    MULTI_COLUMN,
}
