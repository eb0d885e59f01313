package fi.selbenix.editions

import java.util.Date
import java.util.UUID

/** An e-paper edition as the app sees it. */
data class Edition(
    val id: UUID,
    val title: String,
    val productTag: String,
    val productName: String,
    val publishDate: Date?,
    val coverImageUrl: String?,
    val isFree: Boolean,
    val isDownloaded: Boolean,
)
