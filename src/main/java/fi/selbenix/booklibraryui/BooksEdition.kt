/*
 * Identifies a book edition by UUID and nests a snapshot of its download progress.
 */
package fi.selbenix.booklibraryui

import java.util.UUID

data class BooksEdition(
    val uuid: UUID
) {
    data class LoadingState(
        val progress: Float,
        val downloadedBytes: Long,
        val expectedTotalBytes: Long,
        val isBeingPreparedForPresentation: Boolean
    )
}
