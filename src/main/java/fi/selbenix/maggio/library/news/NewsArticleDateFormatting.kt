package fi.selbenix.maggio.library.news

/** Gives the text the feed shows as an article's date ("builtin.newsDateFormat"). */
interface NewsArticleDateFormatting {
    fun formatDate(article: NewsArticle): String?
}
