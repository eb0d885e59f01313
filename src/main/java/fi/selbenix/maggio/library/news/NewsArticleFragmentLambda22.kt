/*
 * Puts two separate callbacks behind one Function1, choosing between them by classId and applying
 * the chosen one to the stored target and the call's argument.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.rxjava.subjects.PublishSubject

import kotlin.jvm.functions.Function1

internal class NewsArticleFragmentLambda22 : Function1<Any?, Any?> {
    private val classId: Int
    private val target: Any

    constructor(classId: Int, target: Any) {
        this.classId = classId
        this.target = target
    }

    override operator fun invoke(argument: Any?): Any? {
        // With 0, a PhotoGalleryFragment and a FragmentPresenter go to NewsArticleFragment, and
        // any other value goes to BookMetadataProvider. Arguments of the wrong type throw
        // ClassCastException at the casts.
        return when (classId) {
            0 -> NewsArticleFragment.`presentFragmentIn$lambda$21`(target as PhotoGalleryFragment, argument as FragmentPresenter)
            else -> BookMetadataProvider.`provideMetadata$lambda$0`(target as PublishSubject<Any?>, argument as Throwable)
        }
    }
}
