package fi.selbenix.booklibraryui.library

import fi.selbenix.common.Guid

/** Something the library can list and open by guid: a book entry or a playlist. */
interface Item {
    val guid: Guid
}
