package fi.selbenix.maggio.library.news.savedarticles

import android.widget.Toast
import com.timesunion.newsapp.R
import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.bookshelflist.AuthenticationNotFoundException
import fi.selbenix.maggio.library.bookshelflist.Failure
import fi.selbenix.maggio.library.bookshelflist.ListAPIItem
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsResponseStore
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject
import java.net.HttpURLConnection

/**
 * The user's saved articles, kept in the list service's saved-articles list ([service]) by
 * publisher id. [articles] gives them as articles: as the loaded feeds show them when a feed has
 * them (so their saved state shows in the feed), else by their id alone. Saving needs a signed-in
 * user: without one, [loginRequired] emits.
 */
class SavedArticlesService(
    private val service: ListAPIService,
    private val toastPoster: ForegroundToastPoster,
    private val disposeBag: CompositeDisposable,
    private val context: LocaleContext,
    private val feedArticle: (String) -> NewsArticle? = ::articleInLoadedFeeds,
) {
    private val knownArticles = mutableMapOf<String, NewsArticle>()
    private val loginRequiredSubject = PublishSubject.create<Unit>()

    /** The saved articles: the stored list at once, then after each change. */
    val articles: BehaviorSubject<Set<NewsArticle>> = BehaviorSubject.createDefault(emptySet())

    /** Emits when saving needs the user to sign in first. */
    val loginRequired: Observable<Unit>
        get() = loginRequiredSubject

    init {
        service.items
            .observeOn(UiScheduler.scheduler)
            .subscribe({ items -> articles.onNext(articlesFor(items)) }, { Log.error(it) })
            .disposeIn(disposeBag)
    }

    fun isSaved(article: NewsArticle): Boolean =
        service.currentItems.any { it.id == article.publisherId }

    /** Saves the article when it is not saved, else removes it from the saved articles. */
    fun toggleArticle(article: NewsArticle) {
        knownArticles[article.publisherId] = article
        val saving = !isSaved(article)
        val request = if (saving) service.add(article.publisherId) else service.delete(article.publisherId)
        request
            .observeOn(UiScheduler.scheduler)
            .subscribe({
                val message = if (saving) R.string.ui_saved_article_added else R.string.ui_saved_article_removed
                toastPoster.post(context.getString(message), Toast.LENGTH_SHORT)
            }, { error ->
                Log.warn("Saved article toggle failed: $error")
                if (needsLogin(error)) {
                    loginRequiredSubject.onNext(Unit)
                } else {
                    toastPoster.post(context.getString(R.string.ui_saved_article_failed), Toast.LENGTH_SHORT)
                }
            })
            .disposeIn(disposeBag)
    }

    /** Fetches the saved list from the service. */
    fun update() {
        service.update()
            .subscribe({ }, { error -> Log.warn("Saved articles update failed: $error") })
            .disposeIn(disposeBag)
    }

    private fun articlesFor(items: List<ListAPIItem>): Set<NewsArticle> =
        items.map { item ->
            knownArticles[item.id]
                ?: feedArticle(item.id)?.also { knownArticles[item.id] = it }
                ?: NewsArticle().apply { publisherId = item.id }
        }.toSet()

    private fun needsLogin(error: Throwable): Boolean =
        error is AuthenticationNotFoundException ||
            (error is Failure.BadStatus && error.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
}

/** The article of that publisher id in the feeds loaded so far, if any shows it. */
private fun articleInLoadedFeeds(publisherId: String): NewsArticle? =
    NewsResponseStore.allResponses()
        .firstNotNullOfOrNull { feed -> feed.articles?.firstOrNull { it.publisherId == publisherId } }
