/*
 * Pairs an optional ebook position with an optional audio position.
 */
package fi.selbenix.booklibraryui.position

data class Position(
    val epubPosition: EpubPosition?,
    val audioPosition: AudioPosition?,
)
