package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.books.SyncedReadingPositionProvider
import fi.selbenix.booklibraryui.position.PositionSyncService

/** The synced reading position of an e-book: the latest one of any of the user's devices. */
class EpubPositionProvider(private val positionSyncService: PositionSyncService) : SyncedReadingPositionProvider {
    override fun syncedReadingPosition(book: Book): PositionMarker? =
        positionSyncService.latestReadingPositionOnAnyDevice(book.guid.uuid)
}
