package fi.selbenix.maggio.reader.editions

import java.util.UUID

/** One page of an issue: its id and files, and its number in the printed issue (from 1). */
data class Page(
    val id: UUID,
    val number: Int,
    val paths: EditionPageFilePaths,
)
