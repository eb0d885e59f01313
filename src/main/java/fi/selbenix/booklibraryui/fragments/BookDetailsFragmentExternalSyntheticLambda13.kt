/*
 * Binds a Metadata, a BookActionsMenuController and a FragmentActivity to a two-argument callback
 * that passes them, with an Optional and a BookLibrary, to
 * BookDetailsFragment.openExternallyWithLibrary. BookDetailsFragmentExternalSyntheticLambda14
 * wraps one of these as its target.
 */
package fi.selbenix.booklibraryui.fragments

import androidx.fragment.app.FragmentActivity
import fi.selbenix.booklibraryui.controllers.BookActionsMenuController
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Optional

class BookDetailsFragmentExternalSyntheticLambda13(val metadata: Metadata, val controller: BookActionsMenuController, val activity: FragmentActivity) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return BookDetailsFragment.openExternallyWithLibrary(metadata, controller, activity, p1 as Optional<*>, p2 as BookLibrary)
    }
}
