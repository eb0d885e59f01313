package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.news.NewsResponseStore
import fi.selbenix.maggio.library.news.textsOnScreen
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Saving an article in the news feed puts it in the Saved tab's list (the stub's bookshelf list of the user). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h2000dp")
class SavedArticlesListTest {

    @Test
    fun aSavedArticleShowsInTheSavedList() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            val screen = library.window.decorView
            awaitOnMainLooper { textsOnScreen(screen).containsAll(listOf(TITLE, "Save")) }

            // What the feed's save button does (the layouts' savedArticles.toggle): the saved articles service toggles the article.
            val article = NewsResponseStore.allResponses().flatMap { it.articles.orEmpty().asList() }.first { it.title == TITLE }
            Provider.async!!.savedArticlesService!!.toggleArticle(article)
            awaitOnMainLooper { "Remove from saved" in textsOnScreen(screen) }

            tapText(library, "Saved")
            awaitOnMainLooper { TITLE in textsOnScreen(screen) && "Council votes on the new library budget" !in textsOnScreen(screen) }
        } finally {
            stub.stop()
        }
    }

    private companion object {
        const val TITLE = "Harbor bridge reopens after repairs"
    }
}
