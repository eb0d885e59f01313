/*
 * A sealed hierarchy of ten cases, seven singletons and three carrying data, so a when over
 * UserAction can be exhaustive with no else branch.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Bundle

/** What the user asked the player service for, through the media session. */
sealed class UserAction {
    object Play : UserAction()
    object Pause : UserAction()
    object Stop : UserAction()
    object SkipToNext : UserAction()
    object SkipToPrevious : UserAction()
    object FastForward : UserAction()
    object Rewind : UserAction()
    data class SkipToQueueItem(val id: Long) : UserAction()
    data class SeekTo(val position: Long) : UserAction()
    data class CustomAction(val action: String?, val extras: Bundle?) : UserAction()

    /**
     * The text stays short: singletons print their class name, e.g. Play, and CustomAction leaves
     * out its extras bundle.
     */
    override fun toString(): String = when (this) {
        is SkipToQueueItem -> "SkipToQueueItem($id)"
        is SeekTo -> "SeekTo($position)"
        is CustomAction -> "CustomAction($action)"
        else -> javaClass.simpleName
    }
}
