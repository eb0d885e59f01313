package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import java.util.UUID

/** What the library keeps on disk about one entry (one Gson file each, see LocalItemStore). */
data class LocalItem(
    val guid: Guid,
    val editionsId: UUID?,
    val secondaryGuid: Guid?,
    val kind: MediaKind,
)
