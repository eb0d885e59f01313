/*
 * Turns the callback-style book-opening hook into a Single, so a playlist gets its opening policy
 * through the same onWillOpenBook path as a book by being wrapped in a Book of kind PLAYLIST.
 */
package fi.selbenix.booklibraryui.extensions

import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.library.Book
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.rxjava.Single

internal fun BookOpening.onWillOpenPlaylist(playlist: PlaylistResponse, currentPolicy: BookOpeningPolicy): Single<BookOpeningPolicy> {
    return Single.create<BookOpeningPolicy> { emitter ->
        this.onWillOpenBook(
            Book(playlist.guid, playlist.title, "", false, false, MediaKind.PLAYLIST),
            currentPolicy,
        ) {
            // The policy passed to the callback becomes the Single's value.
            emitter.onSuccessIfNotDisposed(it)
        }
    }
}
