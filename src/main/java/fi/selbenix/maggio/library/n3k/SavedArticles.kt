package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * The user's saved articles as layouts see them (`self.savedArticles.isSaved(self.article)`),
 * and the tap target that saves or unsaves one (`self.savedArticles.toggle(self.article)`).
 * Without a saved-articles service nothing is saved and a toggle does nothing.
 */
class SavedArticles(
    articlesObservable: Observable<out Collection<NewsArticle>>? = null,
    private val onUpdateSavedState: (NewsArticle) -> Unit = {},
) {
    /** Saves the article when it is not saved, else unsaves it. */
    data class Toggle(val article: NewsArticle)

    private val savedIds = BehaviorSubject.createDefault<Set<NewsArticleIdentification>>(emptySet())
    private val subscription: Disposable? = articlesObservable?.subscribe(
        { articles -> savedIds.onNext(articles.map(::NewsArticleIdentification).toSet()) },
        { error -> fi.selbenix.common.Log.warn("Saved articles failed: $error") }
    )

    /** Emits whenever the saved articles change, so layouts showing them can be redone. */
    val changes: Observable<Set<NewsArticleIdentification>> get() = savedIds.distinctUntilChanged()

    fun isSaved(article: Any?): Boolean {
        val newsArticle = (article as? EvaluationNamespaceArticleWrapper)?.article ?: article as? NewsArticle ?: return false
        return NewsArticleIdentification(newsArticle) in (savedIds.value ?: emptySet())
    }

    fun toggle(article: Any?): Toggle? =
        ((article as? EvaluationNamespaceArticleWrapper)?.article ?: article as? NewsArticle)?.let(::Toggle)

    fun toggleSaved(toggle: Toggle) {
        onUpdateSavedState(toggle.article)
    }
}
