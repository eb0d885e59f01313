package fi.selbenix.booklibraryui.model

import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.Item
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper

/** Finds what a guid stands for: an entry of the book library, else one of the user's playlists. */
class ItemProvider(
    private val bookLibrary: BookLibrary,
    private val playlistStore: ProviderSingleWrapper<Optional<PlaylistStore>>,
) {
    fun item(guid: Guid): Item? =
        bookLibrary.book(guid) ?: playlistStore.get()?.value?.playlist(guid)
}
