package fi.selbenix.maggio.library.news

import com.timesunion.newsapp.R
import fi.selbenix.editions.internal.util.LocaleContext

/**
 * The article's date as [formatter] writes it; when the article was updated later, with the
 * update date after it (string ui_article_news_updated_data_placeholder).
 */
class NewsArticleDateFormatter(
    private val formatter: DateFormatter,
    private val localeContext: LocaleContext,
) : NewsArticleDateFormatting {

    override fun formatDate(article: NewsArticle): String? {
        val date = formatter.getFormattedDate(article.date) ?: return null
        val updatedDate = article.updatedDate
            ?.takeIf { updated -> article.date?.let { updated.after(it) } ?: false }
            ?.let { formatter.getFormattedDate(it) }
            ?: return date
        return localeContext.getString(R.string.ui_article_news_updated_data_placeholder, date, updatedDate)
    }
}
