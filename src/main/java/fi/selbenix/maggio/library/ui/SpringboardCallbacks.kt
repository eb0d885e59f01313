package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.editorialpicks.EditorialPick

/**
 * Implemented by the activity that hosts the springboard page.
 */
interface SpringboardCallbacks {
    fun onSpringboardIssueSelected(tabId: String)

    fun onSpringboardEditorialPickSelected(editorialPick: EditorialPick)
}
